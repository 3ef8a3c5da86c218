/*
 * Wraps a list so elements can be found both by position and by a key that the strategy computes
 * from each element, and optionally reports changes to a listener. The constructor indexes the
 * elements already in the list. After that, add, set and remove change the wrapped list first and
 * the key map after, so the map stays in step only while every change goes through this wrapper.
 * When two elements share a key, the map holds the last one indexed.
 */
package dev.util.collections;

import dev.util.HashedList;
import dev.util.HashedListStrategy;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HashedBoundList extends AbstractList implements HashedList, Serializable {

    private static final long serialVersionUID = 1L;

    protected List fList;
    protected HashedListStrategy fStrategy;
    protected ContainerAdapter fListener;
    /**
     * Maps each key to its element; it is filled by the constructor and kept up by add, set and
     * remove.
     */
    protected Map fIndex = new HashMap();
    /**
     * When false, set still re-indexes but sends no removed or added events.
     */
    protected boolean fNotifyOnSet = true;

    public HashedBoundList(List aList, HashedListStrategy aStrategy) {

        this(aList, aStrategy, null);

    }

    public HashedBoundList(List aList, HashedListStrategy aStrategy, ContainerAdapter aListener) {

        fList = aList;
        fStrategy = aStrategy;
        fListener = aListener;

        // A later element with the same key replaces an earlier one, so get(key) gives the last
        // such element in list order.
        for (Iterator it = fList.iterator(); it.hasNext();) {

            Object element = it.next();
            fIndex.put(fStrategy.getKeyForObject(element), element);

        }

    }

    public void setNotifyOnSet(boolean aNotifyOnSet) {

        fNotifyOnSet = aNotifyOnSet;

    }

    public Object get(Object aKey) {

        return fIndex.get(aKey);

    }

    public Object get(int anIndex) {

        return fList.get(anIndex);

    }

    public int size() {

        return fList.size();

    }

    public void add(int anIndex, Object anElement) {

        fList.add(anIndex, anElement);
        // Lets AbstractList iterators fail fast on a size change; set does not bump it because
        // replacing keeps the size.
        modCount++;
        fIndex.put(fStrategy.getKeyForObject(anElement), anElement);

        if (fListener != null) {

            fListener.elementAdded(anElement, this);

        }

    }

    public Object set(int anIndex, Object anElement) {

        Object old = fList.set(anIndex, anElement);
        // Unindexing before putting matters when the same object is set back at its own position:
        // the key is dropped and then put back, while the other order would drop it for good.
        unindex(old);
        fIndex.put(fStrategy.getKeyForObject(anElement), anElement);

        if (fNotifyOnSet && fListener != null) {

            fListener.elementRemoved(old, this);
            fListener.elementAdded(anElement, this);

        }

        return old;

    }

    public Object remove(int anIndex) {

        Object old = fList.remove(anIndex);
        modCount++;
        unindex(old);

        if (fListener != null) {

            fListener.elementRemoved(old, this);

        }

        return old;

    }

    // drops the key of a removed element
    protected void unindex(Object anElement) {

        Object key = fStrategy.getKeyForObject(anElement);

        // The identity check leaves a key alone if it now maps to a different element with the
        // same key.
        if (fIndex.get(key) == anElement) {

            fIndex.remove(key);

        }

    }

}
