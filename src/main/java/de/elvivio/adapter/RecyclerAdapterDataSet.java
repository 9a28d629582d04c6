/*
 * Binds a generic data set to a RecyclerView adapter. Each item-change hook of the AdapterDataSet
 * superclass is overridden to call the adapter's notify method with the same position and count,
 * so the list view redraws the affected rows. The data list goes to the superclass, and the
 * adapter is kept for the object's whole life.
 */
package de.elvivio.adapter;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;

public class RecyclerAdapterDataSet<T> extends AdapterDataSet<T> {
	private final RecyclerView.Adapter adapter;
	
	public RecyclerAdapterDataSet(RecyclerView.Adapter adapter) {
		this(adapter, null);
	}	

	public RecyclerAdapterDataSet(RecyclerView.Adapter adapter, ArrayList<T> dataSet) {
		super(dataSet);
		this.adapter = adapter;
	}
	
	public RecyclerView.Adapter getAdapter() {
		return adapter;
	}

	@Override
	protected void onNotifyItemInserted(int position) {
		adapter.notifyItemInserted(position);
	}
	
	@Override
	protected void onNotifyItemRangeInserted(int positionStart, int itemCount) {
		adapter.notifyItemRangeInserted(positionStart, itemCount);
	}

	@Override
	protected void onNotifyItemChanged(int position) {
		adapter.notifyItemChanged(position);
	}
	
	@Override
	protected void onNotifyItemRangeChanged(int positionStart, int itemCount) {
		adapter.notifyItemRangeChanged(positionStart, itemCount);
	}
		
	@Override
	protected void onNotifyItemRemoved(int position) {
		adapter.notifyItemRemoved(position);
	}

	@Override
	protected void onNotifyItemRangeRemoved(int positionStart, int itemCount) {
		adapter.notifyItemRangeRemoved(positionStart, itemCount);
	}
}
