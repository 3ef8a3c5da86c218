/*
 * Collects entities to add, update and remove in three lists in call order, and process replays
 * any EntityTransaction onto a HashedList. Removals and updates find the list entry through
 * IdentityHolder.getIdentity, so those entities must be IdentityHolders or a ClassCastException is
 * thrown; added entities are never cast. The getters return the live lists.
 */
package dev.entities;

import dev.util.HashedList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class EntityTransactionImpl implements EntityTransaction {

    protected List fAddedEntities = new ArrayList();
    protected List fUpdatedEntities = new ArrayList();
    protected List fRemovedEntities = new ArrayList();

    public void add(Object anEntity) {

        fAddedEntities.add(anEntity);

    }

    public void update(Object anEntity) {

        fUpdatedEntities.add(anEntity);

    }

    public void remove(Object anEntity) {

        fRemovedEntities.add(anEntity);

    }

    public Collection getAddedEntities() {

        return fAddedEntities;

    }

    public Collection getUpdatedEntities() {

        return fUpdatedEntities;

    }

    public Collection getRemovedEntities() {

        return fRemovedEntities;

    }

    // applies the removals, then the updates (in place), then the additions
    public static void process(EntityTransaction aTransaction, HashedList aList) {

        for (Iterator it = aTransaction.getRemovedEntities().iterator(); it.hasNext();) {

            // An identity with no entry in the list is skipped.
            Object old = aList.get(((IdentityHolder) it.next()).getIdentity());

            if (old != null) {

                aList.remove(old);

            }

        }

        for (Iterator it = aTransaction.getUpdatedEntities().iterator(); it.hasNext();) {

            Object entity = it.next();
            Object old = aList.get(((IdentityHolder) entity).getIdentity());

            if (old != null) {

                // Stored at old's index, so an update keeps the entry's position.
                aList.set(aList.indexOf(old), entity);

            } else {

                // An update for an identity not yet present is appended like an addition.
                aList.add(entity);

            }

        }

        for (Iterator it = aTransaction.getAddedEntities().iterator(); it.hasNext();) {

            aList.add(it.next());

        }

    }

}
