/*
 * Source of users and groups held in identity-keyed HashedLists; lookups go by identity, and
 * changes arrive as EntityTransaction batches, one kind per call.
 */
package dev.entities;

import dev.util.HashedList;

public interface UserHost {

    public User getUser(Object anIdentity);

    public UserGroup getUserGroup(Object anIdentity);

    public HashedList getUsers();

    public HashedList getUserGroups();

    public HashedList getUsers(UserGroup anUserGroup);

    public User createUser();

    public UserGroup createUserGroup();

    public void updateUsers(EntityTransaction aTransaction);

    public void updateUserGroups(EntityTransaction aTransaction);

}
