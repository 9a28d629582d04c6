/*
 * Shows the user's contacts as a paged list. On construction it restores the last stored list from
 * the app's data store, and it stores the list again after every merge. Pages come from
 * ApiCalls.getContacts, with mNextOffset tracking where the next page starts. Results go through
 * addElements, which keeps the list pinned to the top if it was there. Each row shows avatar,
 * name, last-message time and subject, styled by message and contact status. The first row carries
 * a premium teaser for non-premium users, and non-active contacts get a delete button that calls
 * the API and then reloads.
 */
package de.velverex.messenger.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import de.elvivio.adapter.BaseViewHolder;
import de.elvivio.app.FontManager;
import de.elvivio.http.APIResultHandler;
import de.elvivio.http.HttpResult;
import de.elvivio.http.HttpTask;
import de.elvivio.util.DateTimeUtils;
import de.elvivio.widget.BitmapMemoryCache;
import de.elvivio.widget.ImageViewLoader;
import de.velverex.messenger.R;
import de.velverex.messenger.api.ApiCalls;
import de.velverex.messenger.app.AlertDialogBuilder;
import de.velverex.messenger.app.VelverexMessengerApp;
import de.velverex.messenger.app.PremiumShowRoomActivity;
import de.velverex.messenger.app.ProfileActivity;
import de.velverex.messenger.model.Contact;
import de.velverex.messenger.model.Gender;
import de.velverex.messenger.model.MessageHeader;
import de.velverex.messenger.util.BitmapHelper;
import de.velverex.messenger.widget.MaskedImageViewLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class ContactsListAdapter extends BasePagedRecyclerAdapter<Contact>
{
	private RecyclerView mList = null;
	/**
	 * Server offset for the next page. A reload resets it to 0, and each response advances it by
	 * the number of contacts returned.
	 */
	private int mNextOffset = 0;


	public ContactsListAdapter(Context context, RecyclerView list)
	{
		super(context);
		this.mList = list;
		// The stored list is keyed per own chiffre via getPersistentKey; with nothing stored, the
		// empty list from the base constructor stays.
		Contact[] contactsStored = VelverexMessengerApp.getInstance().loadData(getPersistentKey(), Contact[].class);
		if(contactsStored != null) elements = new ArrayList<Contact>(Arrays.asList(contactsStored));
	}


	@Override
	protected void storeElements()
	{
		Contact[] contactsStore = elements.toArray(new Contact[elements.size()]);
		VelverexMessengerApp.getInstance().storeData(getPersistentKey(), contactsStore);
	}


	@Override
	protected void addElements(boolean clear, Contact[] contacts, boolean loadMore)
	{
		LinearLayoutManager lm = (LinearLayoutManager)mList.getLayoutManager();
		// Only a list showing its first row is scrolled back to the top, so merged items sorted
		// ahead of it become visible.
		int first = lm.findFirstVisibleItemPosition(); // Remember position

		super.addElements(clear, contacts, loadMore);

		if(first == 0) mList.getLayoutManager().scrollToPosition(first); // Scroll to the top
	}


	@Override
	protected void notifyAdapter(boolean clear, int oldItemCount, int newItemCount)
	{
		// Both branches differ only in where insertions go: at 0 when clearing, at the old end
		// when appending. Example: clear with 25 old and 20 new gives diff -5, so rows 20 to 24
		// are removed and 0 to 19 refreshed. Append with 20 old and 35 new inserts rows 20 to 34.
		int diff = newItemCount - oldItemCount;

		if(clear)
		{
			if(diff > 0) // New items were added
			{
				notifyItemRangeInserted(0, diff);
				notifyItemRangeChanged(0, newItemCount);
			}
			else if(diff < 0) // Items have become obsolete since last load
			{
				notifyItemRangeRemoved(newItemCount, -diff);
				notifyItemRangeChanged(0, newItemCount);
			}
			else // Number of items has not changed --> refresh all
			{
				notifyItemRangeChanged(0, newItemCount);
			}
		}
		else
		{
			if(diff > 0) // New items were added
			{
				notifyItemRangeInserted(oldItemCount, newItemCount-oldItemCount);
				notifyItemRangeChanged(0, newItemCount);
			}
			else if(diff < 0) // Items have become obsolete since last load
			{
				notifyItemRangeRemoved(newItemCount, -diff);
				notifyItemRangeChanged(0, newItemCount);
			}
			else // Number of items has not changed --> refresh all
			{
				notifyItemRangeChanged(0, newItemCount);
			}
		}
	}


	@Override
	public View inflateElementView(int viewType, ViewGroup viewGroup)
	{
		// All view types use the same contact layout.
		View listItemView = mInflater.inflate(R.layout.listitem_contact, viewGroup, false);

		return listItemView;
	}


	@Override
	public void fillElementView(Contact contact, BaseViewHolder<Contact> viewHolder)
	{
		View v = viewHolder.itemView;
		VelverexMessengerApp app = VelverexMessengerApp.getInstance();

		final View vCancel = v.findViewById(R.id.button_deleteContact);
		final View vToProfile = v.findViewById(R.id.button_contactToProfile);
		ImageView iImage = (ImageView)v.findViewById(R.id.image_contact);
		TextView tName = (TextView)v.findViewById(R.id.text_name);
		TextView tTime = (TextView)v.findViewById(R.id.text_time);
		TextView tSubject = (TextView)v.findViewById(R.id.text_subject);
		View vInactive = v.findViewById(R.id.inactive);
		View vPremium = v.findViewById(R.id.container_premium);
		TextView tPremiumHeadline = (TextView)vPremium.findViewById(R.id.textView_headline_premium);

		tPremiumHeadline.setText(app.getTranslation(R.string.tk_premium_teaser_headline));
		// The teaser appears only at adapter position 0, and only for non-premium users.
		vPremium.setVisibility(app.isPremiumMember() || viewHolder.getAdapterPosition() != 0 ? View.GONE : View.VISIBLE);
		vPremium.setEnabled(true);
		vPremium.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				PremiumShowRoomActivity.start(getContext());
			}
		});

		// A cached bitmap for this chiffre is shown at once, masked to a circle, while the loader
		// fetches afresh with the cache ignored. The gender-based default image is used as
		// fallback only when nothing was cached.
		Bitmap lastLoaded = BitmapMemoryCache.getInstance().get(contact.getChiffre());
		if(lastLoaded != null)
		{
			iImage.setImageBitmap(BitmapHelper.maskWithCircle(lastLoaded));
		}
		else
		{
			iImage.setImageBitmap(null);
		}
		ImageViewLoader loader = new MaskedImageViewLoader(getTaskObserver(), iImage, contact.getPreviewPictureURL(), contact.getChiffre());
		loader.setDesiredRatio(1.0f);
		loader.setIgnoreCache(true);
		if(lastLoaded == null)
		{
			loader.setFallback(Gender.FEMALE.equals(contact.getGender()) ? R.drawable.ic_default_userimage_woman : R.drawable.ic_default_userimage_man);
		}
		else
		{
			loader.setFallback(0);
		}
		loader.setAnimated(false);
		loader.load();

		vToProfile.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ProfileActivity.start(getContext(), contact);
			}
		});

		// Yesterday is checked before today. Today shows as "HH:mm"; older dates use "d.MMM",
		// which gives "5.Mar" in an English locale. A missing date leaves the time empty.
		String time = "";
		Date date = contact.getLastMessageDateTime();
		if(date!=null)
		{
			if(DateTimeUtils.isYesterday(date)) time = app.getTranslation(R.string.tk_yesterday);
			else if(DateTimeUtils.isToday(date)) time = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
			else time = new SimpleDateFormat("d.MMM", Locale.getDefault()).format(date);
		}
		tTime.setText(time);
		tName.setText(contact.getDisplayTitle());

		String subject = null;
		MessageHeader.Status messageStatus = null;
		// With a message, its subject shows in the regular style. Without one, a translated
		// placeholder shows in italics, and messageStatus stays null, so the name is not
		// emphasised.
		if(contact.getMessage()!= null)
		{
			MessageHeader header = contact.getMessage().getMessageHeader();
			subject = header.getSubject();
			tSubject.setTextAppearance(mContext, R.style.Text_C4_Copytext);
			FontManager.getInstance().overrideFonts(mContext, tSubject, "default", false);
			messageStatus = header.getStatus();
		}
		else
		{
			subject = app.getTranslation(R.string.tk_contact_status_no_message);
			tSubject.setTextAppearance(mContext, R.style.Text_C3_Copytext);
			FontManager.getInstance().overrideFonts(mContext, tSubject, "default-italic", false);
		}

		// Only a last message with status RECEIVED puts the name in the H1 style.
		if(MessageHeader.Status.RECEIVED.equals(messageStatus))
		{
			tName.setTextAppearance(mContext, R.style.Text_H1_Headline);
		}
		else
		{
			tName.setTextAppearance(mContext, R.style.Text_H6_Headline);
		}

		Contact.Status contactStatus = contact.getContactStatus();
		// Inactive and deleted contacts replace the subject text and show the inactive overlay.
		// Dismissed contacts replace the subject but hide the overlay. All three override the
		// message subject chosen above.
		if(Contact.Status.INACTIVE.equals(contactStatus) || Contact.Status.DELETED.equals(contactStatus))
		{
			if(Contact.Status.DELETED.equals(contactStatus))
			{
				subject = app.getTranslation(R.string.tk_contact_status_deleted);
			}
			else
			{
				subject = app.getTranslation(R.string.tk_contact_status_inactive);
			}
			vInactive.setVisibility(View.VISIBLE);
			tSubject.setTextAppearance(mContext, R.style.Text_C3_Copytext);
			FontManager.getInstance().overrideFonts(mContext, tSubject, "default-italic", false);
		}
		else if(Contact.Status.DISMISSED.equals(contactStatus))
		{
			subject = app.getTranslation(R.string.tk_contact_status_goodbye);
			tSubject.setTextAppearance(mContext, R.style.Text_C3_Copytext);
			FontManager.getInstance().overrideFonts(mContext, tSubject, "default-italic", false);
			vInactive.setVisibility(View.GONE);
		}
		else
		{
			vInactive.setVisibility(View.GONE);
		}

		// The delete button shows for every status except ACTIVE, including a null status. The
		// time is hidden and the profile button disabled for the same cases.
		vCancel.setVisibility(Contact.Status.ACTIVE.equals(contactStatus) ? View.GONE : View.VISIBLE);
		vCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AlertDialogBuilder alert = new AlertDialogBuilder(getContext());
				alert.setTitle(VelverexMessengerApp.getInstance().getTranslation(R.string.tk_dialog_deletecontact_headline));
				alert.setMessage(VelverexMessengerApp.getInstance().getTranslation(R.string.tk_dialog_deletecontact_text));
				alert.setNegativeButton(VelverexMessengerApp.getInstance().getTranslation(R.string.tk_dialog_deletecontact_button_cancel), null);
				alert.setPositiveButton(VelverexMessengerApp.getInstance().getTranslation(R.string.tk_dialog_deletecontact_button_delete), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						ApiCalls api = new ApiCalls();
						api.deleteContact(new APIResultHandler<Void>()
						{
							@Override
							public void done(int statusCode, Void type, Throwable error)
							{
								// Success reloads and confirms. Status 0 shows the offline text
								// without reloading. Any other status shows an error but still
								// reloads. A reload re-fetches from offset 0, sized to the current
								// element count.
								boolean reload = false;
								String toast = null;

								if(HttpResult.isStatusOK(statusCode))
								{
									reload = true;
									toast = VelverexMessengerApp.getInstance().getTranslation(R.string.tk_success_deletecontact);
								}
								else if(statusCode == 0)
								{
									toast = VelverexMessengerApp.getInstance().getTranslation(R.string.tk_error_deletecontact_offline);
								}
								else
								{
									reload = true;
									toast = VelverexMessengerApp.getInstance().getTranslation(R.string.tk_error_deletecontact);
								}

								Toast.makeText(getContext(), toast, Toast.LENGTH_LONG).show();
								if(reload) onLoadMore(true,null);
							}
						}, contact.getChiffre(), true);
					}
				});
				Dialog dialogCancel = alert.create();
				dialogCancel.show();
			}
		});

		tTime.setVisibility(Contact.Status.ACTIVE.equals(contactStatus) ? View.VISIBLE : View.GONE);

		vToProfile.setEnabled(Contact.Status.ACTIVE.equals(contactStatus));

		tSubject.setText(subject);
	}


	@Override
	public synchronized void onLoadMore(final boolean reload, final BasePagedRecyclerAdapter.OnReloadListener onInitializeListener)
	{
		// The current element count serves as alreadyLoaded, so a reload re-fetches at least that
		// many rows.
		onLoadMore(reload, onInitializeListener, elements.size());
	}


	@Override
	protected void onLoadMore(final boolean reload, final OnReloadListener onInitializeListener, final int alreadyLoaded)
	{
		// Example: a reload with 25 loaded gives ceil(25/20)*20 = 40, so 40 contacts are requested
		// from offset 0. A normal page requests 20 from mNextOffset.
		int amount = API_PAGE_SIZE;
		int delta = (int)(Math.ceil((double)alreadyLoaded / (double)API_PAGE_SIZE) * API_PAGE_SIZE);
		if(reload) amount = Math.max(amount, delta);
		final int offset = reload ? 0 : mNextOffset;

		HttpTask task = new ApiCalls().getContacts(new APIResultHandler<Contact[]>()
		{
			@Override
			public void done(int statusCode, Contact[] contacts, Throwable error)
			{
				// The offset captured at request time is used, so responses arriving out of order
				// still add their own length.
				mNextOffset = offset + (contacts == null ? 0 : contacts.length);
				// The load-more row remains while pages are non-empty and disappears on an empty
				// or null page.
				boolean loadMore = contacts != null && contacts.length > 0;
				// The list is replaced only by a successful reload; otherwise results are merged
				// into what is already shown.
				addElements(reload && HttpResult.isStatusOK(statusCode), contacts, loadMore);
				if(onInitializeListener!=null) onInitializeListener.onReload(statusCode, null);
			}
		}, offset, amount);
		observeTask(task);
	}


	@Override
	protected String getPersistentKey()
	{
		// The key combines the class name and the own chiffre, so each signed-in user has a
		// separate stored list.
		return this.getClass().getName() + "_" + VelverexMessengerApp.getInstance().getMyChiffre();
	}
}
