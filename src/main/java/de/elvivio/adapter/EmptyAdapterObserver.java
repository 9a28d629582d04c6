/*
 * Shows an empty-state view while a RecyclerView adapter has no items. It registers itself with
 * the adapter in the constructor and sets the visibility right away. Every data notification
 * recomputes the visibility from getItemCount, not from the reported ranges.
 */
package de.elvivio.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Shows the empty view while the observed adapter has no items.
 */
public class EmptyAdapterObserver extends RecyclerView.AdapterDataObserver {
    protected RecyclerView.Adapter adapter;
    protected View emptyView;

    /**
     * The adapter must not be null, since registration is called on it. The observer stays
     * registered until someone passes it to adapter.unregisterAdapterDataObserver.
     */
    public EmptyAdapterObserver(RecyclerView.Adapter adapter, View emptyView) {
        this.emptyView = emptyView;
        this.adapter = adapter;
        // Both fields are set before registering and before the first update, because
        // updateVisibility reads them.
        adapter.registerAdapterDataObserver(this);
        updateVisibility();
    }

    private void updateVisibility() {
        // With 0 items the empty view is VISIBLE, and with 3 it is INVISIBLE, which keeps its
        // layout space rather than removing it as GONE would.
        emptyView.setVisibility(adapter.getItemCount() > 0 ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onChanged() {
        super.onChanged();
        // Each callback checks the count again, whatever kind of change was reported.
        updateVisibility();
    }

    @Override
    public void onItemRangeChanged(int positionStart, int itemCount) {
        super.onItemRangeChanged(positionStart, itemCount);
        updateVisibility();
    }

    @Override
    public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
        super.onItemRangeChanged(positionStart, itemCount, payload);
        updateVisibility();
    }

    @Override
    public void onItemRangeInserted(int positionStart, int itemCount) {
        super.onItemRangeInserted(positionStart, itemCount);
        updateVisibility();
    }

    @Override
    public void onItemRangeRemoved(int positionStart, int itemCount) {
        super.onItemRangeRemoved(positionStart, itemCount);
        updateVisibility();
    }

    @Override
    public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
        super.onItemRangeMoved(fromPosition, toPosition, itemCount);
        updateVisibility();
    }
}
