package de.elvivio.adapter;

import android.support.v7.view.ActionMode;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Adapter that can be used to implement multiple selection with support for {@link ActionMode}.
 */
public abstract class BaseMultiSelectionRecyclerAdapter<T> extends BaseRecyclerAdapter<T> {
    /**
     * Holds adapter positions, not items; removeItem shifts the positions above a removed row down.
     */
    private Set<Integer> activeItems = new HashSet<>();

    private boolean mIsSelectionActionModeEnabled;

    private OnItemSelectionChangedListener<T> itemSelectionListener;
    private OnItemDeletionListener<T> itemDeletionListener;

    @Override
    public BaseViewHolder<T> onCreateViewHolder(ViewGroup parent, int ordinalType) {
        BaseViewHolder<T> holder = super.onCreateViewHolder(parent, ordinalType);

        int actionModeBackgroundRes = getItemActionModeBackgroundResId();
        // 0, the default from getItemActionModeBackgroundResId, leaves the inflated background as
        // it is.
        if (actionModeBackgroundRes > 0) {
            holder.itemView.setBackgroundResource(actionModeBackgroundRes);
        }

        return holder;
    }

    public void setOnItemSelectionChangedListener(OnItemSelectionChangedListener<T> l) {
        itemSelectionListener = l;
    }

    public void setOnItemDeletionListener(OnItemDeletionListener<T> l) {
        itemDeletionListener = l;
    }

    public OnItemSelectionChangedListener<T> getItemSelectionListener() {
        return itemSelectionListener;
    }

    public OnItemDeletionListener<T> getItemDeletionListener() {
        return itemDeletionListener;
    }

    public void setSelectionActionModeEnabled(boolean selectable) {
        mIsSelectionActionModeEnabled = selectable;
    }

    public boolean isSelectionActionModeEnabled() {
        return mIsSelectionActionModeEnabled;
    }

    public void setItemActivation(int itemPosition, boolean active) {
        if (active)
            getActiveItems().add(itemPosition);
        else
            getActiveItems().remove(itemPosition);
    }

    @Override
    public boolean isItemSelected(int position) {
        // In action mode, selection means membership in the active set; otherwise the single
        // selection of the base class applies.
        return !isSelectionActionModeEnabled() ? super.isItemSelected(position) : getActiveItems().contains(position);
    }

    /**
     * Starts action mode on first use. Enabling fails when startActionMode returns null; then
     * nothing is toggled and false is returned. Otherwise the item's state is flipped, the
     * listener is told, the row is rebound, and action mode ends once the last item is deselected.
     * Returns the new state.
     */
    public boolean switchItemActivationState(BaseViewHolder<T> holder) {
        boolean currentItemSelectedState = false;

        if (!isSelectionActionModeEnabled()) {
            enableSelectionActionMode();
        }

        if (isSelectionActionModeEnabled()) {
            Set<Integer> activeItems = getActiveItems();
            int currentItemPosition = holder.getAdapterPosition();
            boolean isCurrentItemActive = activeItems.contains(currentItemPosition);

            setItemActivation(currentItemPosition, !isCurrentItemActive);

            OnItemSelectionChangedListener<T> itemSelectionChangedListener = getItemSelectionListener();

            if (itemSelectionChangedListener != null) {
                itemSelectionChangedListener.onItemSelectionChanged(holder, !isCurrentItemActive);
            }

            notifyItemChanged(holder.getAdapterPosition());

            if (activeItems.size() == 0) {
                disableSelectionActionMode();
            }

            currentItemSelectedState = !isCurrentItemActive;
        }

        return currentItemSelectedState;
    }

    public int getItemActionModeBackgroundResId() {
        return 0;
    }

    public List<T> deleteActiveItems() {
        Set<Integer> activeItems = getActiveItems();
        List<T> removedItems = new ArrayList<>();
        List<T> dataset = getDataSet();

        if (dataset != null) {
            // Walks from the end so that removing a row never shifts the lower positions still to
            // be checked.
            for (int i = dataset.size() - 1; i >= 0; i--) {
                if (activeItems.contains(i)) {
                    removedItems.add(removeItem(i));
                }
            }
        }

        return removedItems;
    }

    /**
     * Order: drop the position from the active set, remove the item from the data, shift the active
     * positions above it down by one, tell the deletion listener, then notify the view. An
     * out-of-range position yields null.
     */
    public T removeItem(int position) {
        T item = null;

        try {
            getActiveItems().remove(position);
            item = getDataSet().remove(position);
            Set<Integer> shifted = new HashSet<>();
            for (int active : getActiveItems()) {
                shifted.add(active > position ? active - 1 : active);
            }
            getActiveItems().clear();
            getActiveItems().addAll(shifted);
            OnItemDeletionListener<T> deletionListener = getItemDeletionListener();

            if (deletionListener != null) {
                deletionListener.onItemDeleted(item);
            }

            notifyItemRemoved(position);
        } catch (IndexOutOfBoundsException e) {
            // position out of range: nothing removed
            item = null;
        }

        return item;
    }

    public void clearSelection() {
        Set<Integer> activeItems = getActiveItems();
        List<T> dataset = getDataSet();

        // Only rows inside the data range are rebound; the final clear drops any positions beyond
        // it.
        for (int i = dataset.size() - 1; i >= 0; i--) {
            if (activeItems.remove(i)) {
                notifyItemChanged(i);
            }
        }

        activeItems.clear();
    }

    public void enableSelectionActionMode() {
        ActionMode actionMode = startActionMode();
        setSelectionActionModeEnabled(actionMode != null);
    }

    public void disableSelectionActionMode() {
        // The flag is cleared before the rows rebind, so isItemSelected already falls back to
        // single selection when they do.
        setSelectionActionModeEnabled(false);
        finishActionMode();
        clearSelection();
    }

    public abstract ActionMode startActionMode();

    public abstract void finishActionMode();

    @Override
    public void onItemClick(BaseViewHolder<T> holder) {
        // In action mode a click toggles the item instead of reaching the click listener or moving
        // the single selection.
        if (isSelectionActionModeEnabled()) {
            switchItemActivationState(holder);
        } else {
            super.onItemClick(holder);
        }
    }

    @Override
    public boolean onItemLongClick(BaseViewHolder<T> holder) {
        // Always consumes the long click and toggles selection, bypassing the long-click listener
        // of the base class.
        switchItemActivationState(holder);

        return true;
    }

    public int getSelectedItemCount() {
        Set<Integer> activeItems = getActiveItems();

        // Null only after setActiveItems(null).
        return activeItems != null ? activeItems.size() : 0;
    }

    public Set<Integer> getActiveItems() {
        return activeItems;
    }

    public void setActiveItems(Set<Integer> activeItems) {
        this.activeItems = activeItems;
    }

    public interface OnItemSelectionChangedListener<T> {
        /**
         * Callback method that will be called in case the user toggles the selection of a single item.
         *
         * @param selected a flag indicating the selection state of the item associate with <code>holder</code>
         * @param holder   a holder of an item in the data set that is associated with the item <code>holder</code>
         */
        void onItemSelectionChanged(BaseViewHolder<T> holder, boolean selected);
    }

    public interface OnItemDeletionListener<T> {
        /**
         * Callback method that will be called when a specific item has been deleted from
         * the data set backing this instance of the {@link BaseMultiSelectionRecyclerAdapter}.
         *
         * @param deletedItem the item instance that was removed from the data set of this instance
         */
        void onItemDeleted(T deletedItem);
    }
}
