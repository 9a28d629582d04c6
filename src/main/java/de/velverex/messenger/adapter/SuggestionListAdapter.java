/*
 * Shows partner suggestions in a paged list, filling each row from a Suggestion and fetching
 * further pages from the partner-suggestion endpoint. onLoadMore runs either from the base class's
 * footer row or with reload set for a refresh, and asks for a page sized by a resource integer.
 * The response goes back through addElements, which updates the list and the footer. Row pictures
 * start from the bitmap memory cache and are then loaded again by a masked image loader.
 */
package de.velverex.messenger.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.elvivio.adapter.BaseViewHolder;
import de.elvivio.http.APIResultHandler;
import de.elvivio.http.HttpResult;
import de.elvivio.http.HttpTask;
import de.elvivio.widget.BitmapMemoryCache;
import de.elvivio.widget.ImageViewLoader;
import de.velverex.messenger.R;
import de.velverex.messenger.api.ApiCalls;
import de.velverex.messenger.app.VelverexMessengerApp;
import de.velverex.messenger.app.PremiumShowRoomActivity;
import de.velverex.messenger.model.Gender;
import de.velverex.messenger.model.Suggestion;
import de.velverex.messenger.util.BitmapHelper;
import de.velverex.messenger.widget.MaskedImageViewLoader;

import java.util.List;

public class SuggestionListAdapter extends PagedRecyclerAdapter<Suggestion> {

	/**
	 * Static and reassigned by every constructor call, so it points at the data set of the newest
	 * adapter.
	 */
	public static DoubleAdapterDataSet<Suggestion> sharedDataSet = null;

	private final LayoutInflater mInflater;

	private RecyclerView mList;

	public SuggestionListAdapter(Context context, RecyclerView list) {
		super(context);
		mInflater = LayoutInflater.from(context);
		mList = list;

		// The adapter's own data set is this same shared instance, so changes through either
		// reference are the same list.
		sharedDataSet = new DoubleAdapterDataSet<>(this);
		dataSet = sharedDataSet;
	}

	@Override
	public List<Suggestion> getDataSet() {
		return dataSet;
	}

	@Override
	public View inflateItemView(int itemViewType, ViewGroup viewGroup) {
		return mInflater.inflate(R.layout.listitem_suggestion, viewGroup, false);
	}

	@Override
	public void fillItemView(BaseViewHolder<Suggestion> holder) {
		final VelverexMessengerApp app = VelverexMessengerApp.getInstance();

		View view = holder.itemView;
		Suggestion suggestion = holder.getItem();

		ImageView ivImage = (ImageView) view.findViewById(R.id.image_profile);
		TextView tvName = (TextView) view.findViewById(R.id.text_name);
		TextView tvInfo = (TextView) view.findViewById(R.id.text_info);
		TextView tvOnline = (TextView) view.findViewById(R.id.text_online);
		TextView tvMatchingPoints = (TextView) view.findViewById(R.id.text_matchingpoints);
		TextView tvNew = (TextView) view.findViewById(R.id.view_newFlag);

		View premiumTeaser = view.findViewById(R.id.container_premium);
		TextView tvPremiumHeadline = (TextView) premiumTeaser.findViewById(R.id.textView_headline_premium);
		tvPremiumHeadline.setText(app.getTranslation(R.string.tk_premium_teaser_headline));

		// The teaser is shown only in the first row and only to non-premium members. Every other
		// row hides it explicitly, because row views are recycled.
		premiumTeaser.setVisibility(!app.isPremiumMember() && (holder.getAdapterPosition() == 0) ? View.VISIBLE : View.GONE);
		premiumTeaser.setEnabled(true);
		premiumTeaser.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PremiumShowRoomActivity.start(getContext());
			}
		});

		tvNew.setVisibility(suggestion.isNewEntry() ? View.VISIBLE : View.GONE);
		tvNew.setText(app.getTranslation(R.string.tk_pvl_new));

		tvMatchingPoints.setText("" + suggestion.getMatchingPoints());

		// A cached bitmap is shown at once. Otherwise the image is cleared, so a recycled row does
		// not keep the previous picture while the loader runs.
		final Bitmap lastLoaded = BitmapMemoryCache.getInstance().get(suggestion.getChiffre());
		if (lastLoaded != null) {
			ivImage.setImageBitmap(BitmapHelper.maskWithCircle(lastLoaded));
		} else {
			ivImage.setImageBitmap(null);
		}

		ImageViewLoader loader = new MaskedImageViewLoader(getTaskObserver(), ivImage, suggestion.getPreviewPictureURL(), suggestion.getChiffre());
		loader.setDesiredRatio(1);
		// The cache is bypassed for the load itself; the cached bitmap above only fills the gap
		// until it finishes.
		loader.setIgnoreCache(true);
		// The gender placeholder is set as fallback only when no cached picture is on screen; when
		// one is shown, 0 is passed instead.
		if (lastLoaded == null) {
			loader.setFallback(Gender.FEMALE.equals(suggestion.getGender()) ? R.drawable.ic_default_userimage_woman : R.drawable.ic_default_userimage_man);
		} else {
			loader.setFallback(0);
		}
		loader.setAnimated(false);
		loader.load();

		tvName.setText(suggestion.getDisplayName() + ", " + suggestion.getAge());
		// Visited and unvisited suggestions get different headline styles; since rows are
		// recycled, the style is set on every bind.
		tvName.setTextAppearance(getContext(), suggestion.isVisited() ? R.style.Text_H6_Headline : R.style.Text_H2_Headline);

		// Height "180" with region "North" gives "180, North"; an empty or null height gives just
		// the region.
		String info = suggestion.getHeight();
		if (!TextUtils.isEmpty(info)) {
			info = info + ", ";
		} else {
			info = "";
		}
		info = info + suggestion.getRegion();
		tvInfo.setText(info);

		tvOnline.setText(app.getTranslation(R.string.tk_pvl_lastlogin_title) + ": " + suggestion.getLastLoginText());
	}

	@Override
	protected int getLoadMoreItemLayoutResId() {
		return R.layout.listitem_load_more;
	}

	@Override
	public void onLoadMore(final boolean reload, final OnReloadListener listener, int offset) {
		final Context context = getContext();
		final int amount = context.getResources().getInteger(R.integer.PVL_PAGE_SIZE);
		// A reload always starts at offset 0, whatever offset was passed in.
		offset = reload ? 0 : offset;

		HttpTask task = new ApiCalls().getPartnerSuggestions(new APIResultHandler<Suggestion[]>() {

			@Override
			public void done(int statusCode, Suggestion[] result, Throwable e) {
				// With a page size of 20, a full page of 20 keeps the footer and 7 results remove
				// it. A status code of 0 keeps it whatever the result.
				boolean moreAvailable = ((result != null) && (result.length >= amount)) || statusCode == 0;
				// The list is replaced only on a successful reload, so a failed refresh keeps the
				// shown items. A null result then adds nothing.
				boolean clear = (reload) && (HttpResult.isStatusOK(statusCode));

				addElements(clear, result, moreAvailable);

				// The listener is told the status only after the data has been updated.
				if (listener != null) listener.onReload(statusCode);
			}
		}, offset, amount, VelverexMessengerApp.getInstance().getSuggestionsSort());

		// Registers the request with the context when the context is an AsyncTaskObserver.
		observeTask(task);
	}

}
