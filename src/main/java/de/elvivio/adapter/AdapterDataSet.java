/*
 * Wraps an ArrayList as a List whose mutating methods change the list first and then report the
 * affected positions through six abstract hooks that subclasses implement. Read-only methods
 * delegate straight to the list. Single-element changes run through add(int, T), remove(int) and
 * set, so removeAll and retainAll emit one removal hook per element rather than a range.
 * replaceAll, addAll and clear report ranges. The iterator methods throw
 * UnsupportedOperationException, so a for-each loop over this object fails; use size and get, or
 * toArray.
 */
package de.elvivio.adapter;

import android.support.annotation.NonNull;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * specifies default data modification behavior for adapters
 */
public abstract class AdapterDataSet<T> implements List<T>, Serializable {
    /**
     * The constructor replaces a null argument with an empty list; since the field is protected,
     * subclasses can still reassign it.
     */
    protected ArrayList<T> dataSet;

    public AdapterDataSet(ArrayList<T> dataSet) {
        // A non-null list is stored as is, not copied, so edits made directly on the caller's list
        // skip every notification hook.
        this.dataSet = dataSet == null ? new ArrayList<T>() : dataSet;
    }

    @Override
    public void add(int location, T object) {
        dataSet.add(location, object);
        // The hook runs after the insert, so a subclass reading size or get inside it sees the new
        // element.
        onNotifyItemInserted(location);
    }

    @Override
    public boolean add(T object) {
        // Appends by inserting at the current size: with three elements the item goes to index 3
        // and onNotifyItemInserted receives 3. It always returns true.
        add(dataSet.size(), object);

        return true;
    }

    public void replaceAll(Collection<? extends T> collection) {
        // The old size is read before clearing because it decides which hooks fire. Old 5 and new
        // 8 gives changed(0, 5) then inserted(5, 3). Old 5 and new 2 gives changed(0, 2) then
        // removed(2, 3). Equal sizes give only changed(0, n), and from an empty list this yields
        // changed(0, 0) then inserted(0, n).
        final int oldSize = dataSet.size();
        dataSet.clear();
        dataSet.addAll(collection);

        final int newSize = dataSet.size();
        // if there are new elements, change all existing elements and
        // insert the new elements afterwards.
        if (newSize > oldSize) {
            onNotifyItemRangeChanged(0, oldSize);

            final int insertPos = oldSize;
            final int insertCount = newSize - oldSize;
            onNotifyItemRangeInserted(insertPos, insertCount);
        } else if (newSize < oldSize) {
            // change the remaining elements and remove the surplus ones
            onNotifyItemRangeChanged(0, newSize);

            final int removePos = newSize;
            final int removeCount = oldSize - newSize;
            onNotifyItemRangeRemoved(removePos, removeCount);
        } else {
            // same size - merely update all entries
            onNotifyItemRangeChanged(0, newSize);
        }
    }


    @Override
    public boolean addAll(int location, Collection<? extends T> collection) {
        // ArrayList.addAll returns false for an empty collection, so no hook fires in that case.
        boolean result = dataSet.addAll(location, collection);

        if (result) {
            onNotifyItemRangeInserted(location, collection.size());
        }

        return result;
    }

    @Override
    public boolean addAll(Collection<? extends T> collection) {
        // Appends at the current end, so the range reported starts at the old size.
        return addAll(dataSet.size(), collection);
    }

    @Override
    public void clear() {
        // The count is captured before clearing, so on an already empty list the hook receives a
        // count of 0.
        int count = dataSet.size();
        dataSet.clear();
        onNotifyItemRangeRemoved(0, count);
    }

    @Override
    public boolean contains(Object object) {
        return dataSet.contains(object);
    }

    @Override
    public boolean containsAll(Collection<?> collection) {
        return dataSet.containsAll(collection);
    }

    @Override
    public T get(int location) {
        return dataSet.get(location);
    }

    @Override
    public int indexOf(Object object) {
        return dataSet.indexOf(object);
    }

    @Override
    public boolean isEmpty() {
        return dataSet.isEmpty();
    }

    @NonNull
    @Override
    public Iterator<T> iterator() {
        // Any for-each loop over this data set ends here with an exception.
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public int lastIndexOf(Object object) {
        return dataSet.lastIndexOf(object);
    }

    @NonNull
    @Override
    public ListIterator<T> listIterator() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @NonNull
    @Override
    public ListIterator<T> listIterator(int location) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public T remove(int location) {
        T object = dataSet.remove(location);

        onNotifyItemRemoved(location);

        return object;
    }

    @Override
    public boolean remove(Object object) {
        boolean result;
        // Only the first element equal to the argument is removed, and its index is what the hook
        // receives.
        int index = dataSet.indexOf(object);

        if (index >= 0) {
            remove(index);
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        boolean result = false;

        // Each entry of the collection removes at most one matching element: with data [a, a],
        // removeAll([a]) leaves [a] and returns true.
        for (Object object : collection) {
            boolean r = remove(object);

            if (r) {
                result = true;
            }
        }

        return result;
    }

    @Override
    public boolean retainAll(Collection<?> collection) {
        boolean result = false;

        // iterate over a copy since elements are removed from the data set
        for (T object : new ArrayList<>(dataSet)) {
            if (!collection.contains(object)) {
                boolean r = remove(object);

                if (r) {
                    result = true;
                }
            }
        }

        return result;
    }

    @Override
    public T set(int location, T object) {
        T old = dataSet.set(location, object);
        onNotifyItemChanged(location);
        return old;
    }

    /**
     * Changes no data and only fires the change hook, for an element that was mutated in place at
     * that position.
     */
    public void modify(int position) {
        onNotifyItemChanged(position);
    }

    @Override
    public int size() {
        return dataSet.size();
    }

    @NonNull
    @Override
    public List<T> subList(int start, int end) {
        // The returned view writes straight to the backing list, so changes made through it fire
        // no hooks.
        return dataSet.subList(start, end);
    }


    @NonNull
    @Override
    public Object[] toArray() {
        return dataSet.toArray();
    }

    @NonNull
    @Override
    public <T1> T1[] toArray(T1[] array) {
        return dataSet.toArray(array);
    }

    /**
     * Positions passed to these hooks refer to the list after the change, and range counts can be
     * 0.
     */
    protected abstract void onNotifyItemChanged(int position);

    protected abstract void onNotifyItemRangeChanged(int positionStart, int itemCount);

    protected abstract void onNotifyItemInserted(int position);

    protected abstract void onNotifyItemRangeInserted(int positionStart, int itemCount);

    protected abstract void onNotifyItemRemoved(int position);

    protected abstract void onNotifyItemRangeRemoved(int positionStart, int itemCount);
}
