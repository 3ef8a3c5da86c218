/*
 * Checks that a license grant's users are its directly listed users plus the members of its
 * groups, and that removing a group also takes it out of the grant. Users, groups and grants are
 * each applied through their own transaction.
 */
package com.jp.protection.priv.pro.lserver.mx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dev.entities.EntityTransactionImpl;
import dev.entities.User;
import dev.entities.UserGroup;
import dev.util.HashedList;

import org.junit.Test;

public class LicenseUserSupportTest
{
    @Test
    public void grantListsItsUsersDirectlyAndThroughGroups()
    {
        LicenseUserSupport support = new LicenseUserSupport();
        User ann = support.createUser();
        User bob = support.createUser();
        User cid = support.createUser();
        UserGroup group = support.createUserGroup();
        // The group holds bob and cid by identity.
        group.getUserIdentities().add(bob.getIdentity());
        group.getUserIdentities().add(cid.getIdentity());
        EntityTransactionImpl users = new EntityTransactionImpl();
        users.add(ann);
        users.add(bob);
        users.add(cid);
        support.updateUsers(users);
        EntityTransactionImpl groups = new EntityTransactionImpl();
        groups.add(group);
        support.updateUserGroups(groups);

        LicenseGrant grant = support.createLicenseGrant(100);
        grant.getUserIdentities().add(ann.getIdentity());
        grant.getUserGroupIdentities().add(group.getIdentity());
        EntityTransactionImpl grants = new EntityTransactionImpl();
        grants.add(grant);
        support.updateLicenseGrants(grants);
        // Ann directly, plus bob and cid through the group, makes 3 users.
        HashedList granted = support.getUsers(support.getLicenseGrant(100));
        assertEquals(3, granted.size());
        assertTrue(granted.contains(cid));

        EntityTransactionImpl removal = new EntityTransactionImpl();
        removal.remove(group);
        // Removing the group clears its identity from the grant, leaving only ann.
        support.updateUserGroups(removal);
        assertTrue(grant.getUserGroupIdentities().isEmpty());
        assertEquals(1, support.getUsers(grant).size());
    }
}
