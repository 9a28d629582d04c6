/*
 * Adds paging to a base recycler adapter. While loading is enabled, one footer row is counted
 * after the data. Binding that footer posts a call to the subclass's onLoadMore, with the current
 * data size as the offset. The subclass hands each fetched page to addElements, which updates the
 * data, clears the pending-offset guard and switches the footer through setLoadMore. Async tasks
 * are passed on to the context when it observes them.
 */
package de.velverex.messenger.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.annotation.LayoutRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.elvivio.adapter.AdapterDataSet;
import de.elvivio.adapter.BaseRecyclerAdapter;
import de.elvivio.adapter.BaseViewHolder;
import de.elvivio.app.AsyncTaskObserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class PagedRecyclerAdapter<T> extends BaseRecyclerAdapter<T> implements AsyncTaskObserver {

	/**
	 * Returned by getItemViewType for any position outside the data; onCreateViewHolder and
	 * onBindViewHolder use it to recognise the footer row.
	 */
	private static final int ITEM_TYPE_LOAD_MORE = -1;

	protected boolean mLoadMore;
	/**
	 * -1 means no page is pending; otherwise it holds the data size last requested. addElements
	 * resets it, so even an empty page allows a new request at the same size.
	 */
	private int mLoadingOffset = -1;
	private final Context mContext;

	public interface OnReloadListener {
		void onReload(int statusCode);
	}

	public PagedRecyclerAdapter(Context context) {
		mLoadMore = false;
		mContext = context;
	}

	public boolean isReverse() {
		return false;
	}

	public boolean hasMoreToLoad() {
		return mLoadMore;
	}

	@Override
	public int getItemViewType(int position) {
		// In reverse order the footer comes first: with 10 items and loading on, position 0 maps
		// to 10 (the footer) and position 10 maps to item 0.
		int itemPosition = isReverse() ? dataSet.size() - position - 1 + (mLoadMore ? 1 : 0) : position;
		return itemPosition >= 0 && itemPosition < dataSet.size() ? super.getItemViewType(itemPosition) : ITEM_TYPE_LOAD_MORE;
	}

	@Override
	public int getItemCount() {
		return super.getItemCount() + (mLoadMore ? 1 : 0);
	}

	@Override
	public void onBindViewHolder(BaseViewHolder<T> holder, int position) {
		if (getItemViewType(position) != ITEM_TYPE_LOAD_MORE) {
			super.onBindViewHolder(holder, position);
		} else {
			// This is posted rather than called directly so the adapter is not changed while
			// RecyclerView is still binding, which RecyclerView rejects. The offset passed is the
			// current item count; a row bound again before that page has arrived asks for nothing.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (PagedRecyclerAdapter.this.dataSet.size() != mLoadingOffset) {
						mLoadingOffset = PagedRecyclerAdapter.this.dataSet.size();
						onLoadMore(false, null, mLoadingOffset);
					}
				}
			}, 0L);
		}
	}

	@Override
	public BaseViewHolder<T> onCreateViewHolder(ViewGroup parent, int ordinalType) {
		BaseViewHolder<T> holder;

		if (ITEM_TYPE_LOAD_MORE == ordinalType) {
			View view = LayoutInflater.from(getContext()).inflate(getLoadMoreItemLayoutResId(), parent, false);
			holder = new BaseViewHolder<>(view);
		} else {
			holder = super.onCreateViewHolder(parent, ordinalType);
		}

		return holder;
	}

	@LayoutRes
	protected abstract int getLoadMoreItemLayoutResId();

	protected abstract void onLoadMore(boolean reload, OnReloadListener onReloadListener, int dataSetSize);

	public void setLoadMore(boolean enable) {
		if (enable != mLoadMore) {
			if (mLoadMore) {
				// Notifications are sent before the flag flips, so they use the old count: with 10
				// items, removal targets index 10 while the count is still 11, and insertion
				// targets index 10 while it is still 10.
				notifyItemRemoved(getItemCount() - 1);
			} else {
				notifyItemInserted(getItemCount());
			}
			mLoadMore = enable;
		}
	}

	protected synchronized void addElements(boolean clear, T[] elements, boolean loadMore) {
		// A null array counts as an empty page, so a failed load still updates the footer state.
		List<T> elementList = elements != null ? Arrays.asList(elements) : new ArrayList<T>();
		mLoadingOffset = -1;

		if (clear) {
			// replaceAll is used when the data set offers it; any other list is cleared and
			// refilled.
			if (dataSet instanceof AdapterDataSet) {
				((AdapterDataSet) dataSet).replaceAll(elementList);
			} else {
				dataSet.clear();
				dataSet.addAll(elementList);
			}
		} else {
			dataSet.addAll(elementList);
		}

		// The footer is switched after the data changes, so its index is computed from the new
		// size.
		setLoadMore(loadMore);
	}

	// AsyncTaskObserver

	public void observeTask(AsyncTask asyncTask) {
		AsyncTaskObserver taskObserver = getTaskObserver();
		if (taskObserver != null) {
			taskObserver.observeTask(asyncTask);
		}
	}

	protected AsyncTaskObserver getTaskObserver() {
		Context context = getContext();
		// Tasks are observed only when the context implements AsyncTaskObserver; otherwise
		// observeTask drops them.
		return context instanceof AsyncTaskObserver ? (AsyncTaskObserver) context : null;
	}

	protected Context getContext() {
		return mContext;
	}

}
