package de.elvivio.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import de.elvivio.app.FontManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Base Adapter to use in RecyclerView clients
 *
 * @param <T> The type of the dataset
 */
public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter<BaseViewHolder<T>> implements BaseViewHolder.OnItemClickListener<T>, BaseViewHolder.OnItemLongClickListener<T> {
    /**
     * May be null; getItemCount then reports 0 and getItem returns null.
     */
    public List<T> dataSet;
    /**
     * NO_POSITION means nothing is selected, and getCurrentSelectedItem then yields null.
     */
    private int mCurrentSelectedItem = RecyclerView.NO_POSITION;
    private BaseViewHolder.OnItemClickListener<T> itemClickListener;
    private BaseViewHolder.OnItemLongClickListener<T> itemLongClickListener;

    /**
     * @param position the position of the item within the data set
     * @return the actual item instance at the request position in the underlying data set
     * returns <code>null</code> if the <code>position</code> is out of the bouds of the data set
     */
    public T getItem(int position) {
        T item = null;

        try {
            item = getDataSet().get(position);
        } catch (IndexOutOfBoundsException | NullPointerException e) {
            // out of range or no data set: return null
        }

        return item;
    }

    /**
     * Replaces the content of the underlying data set with the given items and
     * notifies any registered observers via {@link #notifyDataSetChanged()}.
     *
     * @param dataSet the items that make up the new content of the data set
     */
    public void replaceDataSet(List<? extends T> dataSet) {
        // A missing list is created. An existing one is cleared and refilled in place, so anyone
        // holding it sees the new content. The items are copied first, as they may be that list.
        dataSet = new ArrayList<T>(dataSet);
        if (getDataSet() == null) {
            setDataSet(new ArrayList<T>());
        } else {
            getDataSet().clear();
        }

        getDataSet().addAll(dataSet);
        // Always a full refresh, however many items changed.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        List<T> dataSet = getDataSet();

        return dataSet != null ? dataSet.size() : 0;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder<T> holder, int position) {
        T item = getItem(position);
        holder.bindToItem(item);
        // Listeners are set on every bind because holders are recycled. Routing clicks through
        // this adapter lets subclasses intercept them.
        holder.setOnItemClickListener(this);
        holder.setOnItemLongClickListener(this);
        // Called last so the holder already carries its item and listeners.
        fillItemView(holder);
    }

    @Override
    public BaseViewHolder<T> onCreateViewHolder(ViewGroup parent, int ordinalType) {
        View itemView = inflateItemView(ordinalType, parent);
        // Fonts are overridden once per created view, not on every bind.
        FontManager.getInstance().overrideFonts(itemView.getContext(), itemView);

        return new BaseViewHolder<>(itemView);
    }

    /**
     * Can be used by clients to create an item view for the specified type
     *
     * @param ordinalType an ordinal type to help the implementation to decide which view to inflate
     * @param parent      the parent view group to be used when inflating the result view
     * @return a complete view at the specified ordinal type
     */
    public abstract View inflateItemView(int ordinalType, ViewGroup parent);

    public abstract void fillItemView(BaseViewHolder<T> holder);

    /**
     * Sets the given listener as callback for clicks on items that have been created from this instance.
     *
     * @param l a single listener that gets notified every time an item gets clicked
     */
    public void setOnItemClickListener(BaseViewHolder.OnItemClickListener<T> l) {
        itemClickListener = l;
    }

    /**
     * Sets the given listener as callback for long clicks on items that have been created from this instance.
     *
     * @param l a single listener that gets notified every time an item gets long clicked
     */
    public void setOnItemLongClickListener(BaseViewHolder.OnItemLongClickListener<T> l) {
        itemLongClickListener = l;
    }

    public BaseViewHolder.OnItemClickListener<T> getItemClickListener() {
        return itemClickListener;
    }

    public BaseViewHolder.OnItemLongClickListener<T> getItemLongClickListener() {
        return itemLongClickListener;
    }

    @Override
    public void onItemClick(BaseViewHolder<T> holder) {
        BaseViewHolder.OnItemClickListener<T> l = getItemClickListener();

        if (l != null) {
            l.onItemClick(holder);
        }

        // The external listener runs before the selection moves, so it still sees the previously
        // selected item.
        selectItem(holder.getAdapterPosition());
    }

    @Override
    public boolean onItemLongClick(BaseViewHolder<T> holder) {
        BaseViewHolder.OnItemLongClickListener<T> l = getItemLongClickListener();

        // Without a listener, the long click is not consumed.
        return l != null && l.onItemLongClick(holder);
    }

    /**
     * Returns an item from {@link #getDataSet()} at the current position selected by this adapters selection.
     *
     * @return an item from {@link #getDataSet()} at the current position selected by this adapters selection
     */
    public T getCurrentSelectedItem() {
        return getItem(getCurrentSelectedItemPosition());
    }

    /**
     * Sets the position of the item for this adapters current selection state.
     *
     * @param currentSelectedItem the position that denotes the current selection state of this adapter
     */
    public void setCurrentSelectedItem(int currentSelectedItem) {
        mCurrentSelectedItem = currentSelectedItem;
    }

    public void selectItem(int position) {
        // The old position is captured before it is overwritten so that both the old and the new
        // row are rebound. Reselecting the same row notifies it twice.
        int oldPosition = getCurrentSelectedItemPosition();

        setCurrentSelectedItem(position);

        notifyItemChanged(oldPosition);
        notifyItemChanged(position);
    }

    /**
     * Returns the current selection state of the item at the given position.
     *
     * @param position the item position within this adapters underlying data set
     * @return true if the item at the given position is the currently selected one
     */
    public boolean isItemSelected(int position) {
        return position == getCurrentSelectedItemPosition();
    }

    /**
     * Returns the current selection state of this adapter.
     *
     * @return the position denoting the current selection state of this adapter
     */
    public int getCurrentSelectedItemPosition() {
        return mCurrentSelectedItem;
    }

    public List<T> getDataSet() {
        return dataSet;
    }

    public void setDataSet(List<T> dataSet) {
        this.dataSet = dataSet;
    }
}
