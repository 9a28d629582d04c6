/*
 * Extends RecyclerAdapterDataSet so that each insert, change and remove notification also calls
 * notifyDataSetChanged on an optionally attached PagerAdapter, keeping it in step with the list
 * adapter. modify is the exception: it notifies the item adapter only.
 */
package de.velverex.messenger.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.RecyclerView;

import de.elvivio.adapter.RecyclerAdapterDataSet;

public class DoubleAdapterDataSet<T> extends RecyclerAdapterDataSet<T>
{
	/**
	 * Null until attach is called; every hook checks for null before notifying.
	 */
	private PagerAdapter pagerAdapter = null;


	public DoubleAdapterDataSet(RecyclerView.Adapter itemAdapter)
	{
		super(itemAdapter);
	}


	// Attach a 2nd adapter that needs to be updated if 1st adapters data changes
	public void attach(PagerAdapter pagerAdapter)
	{
		this.pagerAdapter = pagerAdapter;
	}


	@Override
	protected void onNotifyItemInserted(int position)
	{
		super.onNotifyItemInserted(position);

		if(pagerAdapter!=null) pagerAdapter.notifyDataSetChanged();
	}


	@Override
	protected void onNotifyItemRangeInserted(int positionStart, int itemCount)
	{
		super.onNotifyItemRangeInserted(positionStart, itemCount);

		if(pagerAdapter!=null) pagerAdapter.notifyDataSetChanged();
	}


	@Override
	protected void onNotifyItemChanged(int position)
	{
		super.onNotifyItemChanged(position);

		if(pagerAdapter!=null) pagerAdapter.notifyDataSetChanged();
	}


	@Override
	protected void onNotifyItemRangeChanged(int positionStart, int itemCount)
	{
		super.onNotifyItemRangeChanged(positionStart, itemCount);

		if(pagerAdapter!=null) pagerAdapter.notifyDataSetChanged();
	}


	@Override
	protected void onNotifyItemRemoved(int position)
	{
		super.onNotifyItemRemoved(position);

		if(pagerAdapter!=null) pagerAdapter.notifyDataSetChanged();
	}


	@Override
	protected void onNotifyItemRangeRemoved(int positionStart, int itemCount)
	{
		super.onNotifyItemRangeRemoved(positionStart, itemCount);

		if(pagerAdapter!=null) pagerAdapter.notifyDataSetChanged();
	}


	@Override
	public void modify(int position)
	{
		// Calling the superclass hook directly skips the pager refresh that the overridden
		// onNotifyItemChanged would add.
		super.onNotifyItemChanged(position);
	}
}
