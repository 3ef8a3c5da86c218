/*
 * Keys each hashed-list element by its IdentityHolder identity; an element that is not an
 * IdentityHolder throws ClassCastException.
 */
package dev.entities.collections;

import dev.entities.IdentityHolder;
import dev.util.HashedListStrategy;

public class IdentityHashedListStrategy implements HashedListStrategy {

    static final long serialVersionUID = 1L;

    public IdentityHashedListStrategy() {
    }

    public Object getKeyForObject(Object anObject) {

        return ((IdentityHolder) anObject).getIdentity();

    }

}
