package de.elvivio.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * View holder used by the {@link BaseRecyclerAdapter} that binds a single item and forwards clicks.
 *
 * @param <T> The type of the dataset
 */
public class BaseViewHolder<T> extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Replaced by the adapter on each bind and null until then, so clicks before the first bind
     * are ignored.
     */
    private OnItemClickListener<T> itemClickListener;
    private OnItemLongClickListener<T> longClickListener;

    private T item;

    public BaseViewHolder(View itemView) {
        // The holder registers itself once as the view's click and long-click handler and forwards
        // events to whichever listeners are current.
        super(itemView);
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
    }

    /**
     * This method will be called when the {@code itemView} of this {@link BaseViewHolder} has been clicked.
     *
     * @param view The view that has been clicked
     */
    @Override
    public void onClick(View view) {
        BaseViewHolder.OnItemClickListener<T> l = getItemClickListener();

        if (l != null) {
            l.onItemClick(this);
        }
    }

    /**
     * This method will be called when the {@code itemView} of this {@link BaseViewHolder} has been long clicked.
     *
     * @param view The view that has been long clicked
     */
    @Override
    public boolean onLongClick(View view) {
        OnItemLongClickListener<T> l = getLongClickListener();
        boolean clickFlag = false;

        if (l != null) {
            // The view is marked selected only when a listener exists; nothing here clears that
            // state again.
            view.setSelected(true);
            clickFlag = l.onItemLongClick(this);
        }

        // False leaves the long click unconsumed.
        return clickFlag;
    }

    /**
     * Binds the given item to this {@link BaseViewHolder}.
     *
     * @param item the single item instance to set
     */
    public void bindToItem(T item) {
        // May be null when the adapter's getItem found no item at that position.
        this.item = item;
    }

    /**
     * Sets the given listener as callback for clicks on this items actual instance.
     *
     * @param l a single listener that gets notified for this item
     */
    public void setOnItemClickListener(OnItemClickListener<T> l) {
        itemClickListener = l;
    }

    /**
     * Sets the given listener as callback for long clicks on this items actual instance.
     *
     * @param l a single listener that gets notified for this item
     */
    public void setOnItemLongClickListener(OnItemLongClickListener<T> l) {
        longClickListener = l;
    }

    public OnItemClickListener<T> getItemClickListener() {
        return itemClickListener;
    }

    public OnItemLongClickListener<T> getLongClickListener() {
        return longClickListener;
    }

    public T getItem() {
        return item;
    }

    /**
     * Listener interface for click events on a single item view of <code>I</code>.
     *
     * @param <I> the type of the actual item that gets clicked
     */
    public interface OnItemClickListener<I> {
        /**
         * Callback method that will be called whenever a single item view created by the adapter
         * has been clicked.
         *
         * @param holder a holder that bundles a single item instance to the view instance that was clicked
         */
        void onItemClick(BaseViewHolder<I> holder);
    }

    /**
     * Listener interface for long click events on a single item view of <code>I</code>.
     *
     * @param <I> the type of the actual item that gets long clicked
     */
    public interface OnItemLongClickListener<I> {
        /**
         * Callback method that will be called whenever a single item view created by the adapter
         * has been long clicked.
         *
         * @param holder a holder that bundles a single item instance to the view instance that was long clicked
         */
        boolean onItemLongClick(BaseViewHolder<I> holder);
    }
}
