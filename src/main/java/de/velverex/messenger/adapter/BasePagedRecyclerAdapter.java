/*
 * Base for RecyclerView adapters that show a sorted, de-duplicated list of elements, optionally
 * followed by one extra "load more" row. Subclasses fetch pages in onLoadMore and pass the results
 * to addElements. addElements merges them, calls the subclass's notifyAdapter, adjusts the
 * load-more row and persists the list through storeElements. The load-more row is a position past
 * the end of the element list. getItemViewType reports it as -1, onCreateViewHolder inflates a
 * dedicated layout for it, and binding it schedules onLoadMore for the next page. The mLoadMore
 * flag is shared by all of these and decides whether that extra row is counted.
 */
package de.velverex.messenger.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import de.elvivio.adapter.BaseViewHolder;
import de.elvivio.app.AsyncTaskObserver;
import de.elvivio.app.FontManager;
import de.velverex.messenger.R;
import de.velverex.messenger.model.Rights;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public abstract class BasePagedRecyclerAdapter<T extends Comparable<T>> extends RecyclerView.Adapter<BaseViewHolder<T>> implements AsyncTaskObserver
{
	protected Context mContext = null;
	protected LayoutInflater mInflater = null;
	/**
	 * True while the extra load-more row is counted in getItemCount.
	 */
	protected boolean mLoadMore = false;
	/**
	 * One-shot flag: it is read and cleared by shouldAnimateNewItems.
	 */
	protected boolean mShouldAnimateNewItems;
	protected List<T> elements = null;
	protected static final int API_PAGE_SIZE = 20;
	private BaseViewHolder.OnItemClickListener<T> listener = null;


	public BasePagedRecyclerAdapter(Context context)
	{
		super();
		this.mContext = context;
		this.mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.elements = new ArrayList<T>();
	}


	/**
	 * Duplicates, judged by equals/hashCode, collapse in the HashSet, and the final order comes
	 * only from the elements' compareTo. Example: 20 elements are held and a page arrives with
	 * loadMore true. Any old load-more row is removed, the new row is inserted at position
	 * getItemCount(), and the count becomes elements plus one.
	 */
	protected synchronized void addElements(boolean clear, T[] elements, boolean loadMore)
	{
		int oldItemCount = this.elements.size();

		// Clearing before the merge means a cleared list holds only the incoming elements.
		if(clear) this.elements.clear();

		HashSet<T> hs = new HashSet<T>();
		hs.addAll(this.elements);

		if(elements!=null) for(T element : elements) hs.add(element);

		this.elements.clear();
		this.elements.addAll(hs);
		Collections.sort(this.elements);

		// mLoadMore is still true at this point, so getItemCount()-1 addresses the last row, which
		// is the load-more row.
		if(mLoadMore)
		{
			notifyItemRemoved(this.getItemCount()-1);
			mLoadMore = false;
		}

		int newItemCount = this.elements.size();

		notifyAdapter(clear, oldItemCount, newItemCount);

		if(loadMore) notifyItemInserted(this.getItemCount());
		mLoadMore = loadMore;

		storeElements();
	}

	// Reverse list order; the load more element then becomes the first item
	protected boolean isReverse() { return false; }

	/**
	 * Any position outside the list yields null; onBindViewHolder uses that null to recognise the
	 * load-more row.
	 */
	protected T getElement(int position)
	{
		T element = null;

		try { element = elements.get(position); } catch(IndexOutOfBoundsException e) { /* Load more row has no element */ }

		return element;
	}

	/**
	 * Returns 0 for element rows and -1 for the load-more row. In reverse mode the position is
	 * mirrored. Example: with 5 elements and mLoadMore true, position 0 maps to 5, which is out of
	 * range, so -1 puts the load-more row on top. Without that row, position 0 maps to 4.
	 */
	@Override
	public int getItemViewType(int position)
	{
		int viewType = 0;

		if(isReverse())
		{
			position = mLoadMore ? elements.size()-position : elements.size()-position-1;
		}

		if(position < 0 || position >= elements.size()) viewType = -1;

		return viewType;
	}

	@Override
	public int getItemCount()
	{
		int itemCount = elements!=null ? elements.size() : 0;
		if(mLoadMore) itemCount++;

		return itemCount;
	}

	protected View inflateView(int viewType, ViewGroup parent)
	{
		return inflateElementView(viewType, parent);
	}

	public abstract View inflateElementView(int viewType, ViewGroup parent);

	public abstract void fillElementView(T element, BaseViewHolder<T> tViewHolder);

	public void enableNewItemAnimation()
	{
		mShouldAnimateNewItems = true;
	}

	/**
	 * Reading clears the flag, so only the first bind after enableNewItemAnimation animates.
	 */
	protected boolean shouldAnimateNewItems()
	{
		boolean newItems = mShouldAnimateNewItems;
		mShouldAnimateNewItems = false;

		return newItems;
	}

	@Override
	public void onBindViewHolder(BaseViewHolder<T> tViewHolder, int index)
	{
		T element = getElement(index);
		tViewHolder.bindToItem(element);
		if(element != null)
		{
			tViewHolder.setOnItemClickListener(listener);
			fillElementView(getElement(index), tViewHolder);

			View vSpacer = tViewHolder.itemView.findViewById(R.id.spacer);
			// The spacer shows only above the first row.
			if(vSpacer!=null) vSpacer.setVisibility(index==0 ? View.VISIBLE : View.GONE);

			// Run animation on the top item
			if(index == 0 && shouldAnimateNewItems())
			{
				Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.rowanimation);
				tViewHolder.itemView.startAnimation(animation);
			}
		}
		else
		{
			// Delay load of next page
			new Handler().postDelayed(
				new Runnable()
				{
					@Override
					public void run()
					{
						// Posting through the Handler runs the load after the current bind has
						// returned, even with a zero delay.
						onLoadMore(false, null);
					}
				}, 0);
		}
	}

	@Override
	public BaseViewHolder<T> onCreateViewHolder(ViewGroup viewGroup, int viewType)
	{
		BaseViewHolder viewHolder;
		// -1 is the load-more type from getItemViewType.
		if(-1 == viewType)
		{
			View v = mInflater.inflate(R.layout.listitem_load_more, viewGroup, false);
			viewHolder = new BaseViewHolder<T>(v);
		}
		else
		{
			View v = this.inflateView(viewType, viewGroup);
			// Fonts are overridden only on element rows, not on the load-more row.
			FontManager.getInstance().overrideFonts(v.getContext(), v);
			viewHolder = new BaseViewHolder<T>(v);
		}

		return viewHolder;
	}

	protected abstract void onLoadMore(final boolean reload, final OnReloadListener onReloadListener);

	protected abstract void onLoadMore(final boolean reload, final OnReloadListener onReloadListener, final int alreadyLoadedAmount);

	/**
	 * alreadyLoaded lets the subclass size the reload to cover the rows already shown.
	 */
	public synchronized void reload(OnReloadListener onReloadListener, int alreadyLoaded)
	{
		onLoadMore(true, onReloadListener, alreadyLoaded);
	}

	public void setOnItemClickListener(BaseViewHolder.OnItemClickListener<T> listener)
	{
		this.listener = listener;
	}

	@Override
	public void observeTask(AsyncTask task)
	{
		// Tasks are forwarded only when the Context itself is an AsyncTaskObserver; otherwise they
		// go unobserved.
		AsyncTaskObserver taskObserver = getTaskObserver();
		if(taskObserver!=null) taskObserver.observeTask(task);
	}

	protected AsyncTaskObserver getTaskObserver()
	{
		return mContext instanceof AsyncTaskObserver ? (AsyncTaskObserver)mContext : null;
	}

	/**
	 * Called from addElements with the count before clearing and the count after merging, before
	 * the load-more row is re-inserted.
	 */
	protected abstract void notifyAdapter(boolean clear, int oldItemCount, int newItemCount);

	protected abstract void storeElements();

	protected abstract String getPersistentKey();

	protected Context getContext()
	{
		return mContext;
	}

	public static interface OnReloadListener { public void onReload(int responseCode, Rights rights); }
}
