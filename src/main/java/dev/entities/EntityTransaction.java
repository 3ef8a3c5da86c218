package dev.entities;

import java.util.Collection;

/**
 * A batch of entity changes: entities to add, to update and to remove.
 */
public interface EntityTransaction {

    /**
     * Each collection holds entities in the order they were recorded.
     */
    public Collection getAddedEntities();

    public Collection getUpdatedEntities();

    public Collection getRemovedEntities();

}
