/*
 * Holds the License Server's users, user groups and license grants in three identity-keyed lists,
 * and hands out new user and group identities from one shared counter. Removal hooks on the user
 * and group lists strip the removed identity from every group and grant that still lists it, so
 * those lists stay consistent after a delete. A grant is resolved to users by looking up its
 * direct user identities and then expanding its group identities through the same lookups. After
 * stored users and groups are loaded, calculateCurrentIdentity must run before the next create
 * call, or new identities can repeat existing ones.
 */
package com.jp.protection.priv.pro.lserver.mx;

import dev.entities.EntityTransaction;
import dev.entities.EntityTransactionImpl;
import dev.entities.User;
import dev.entities.UserGroup;
import dev.entities.UserHost;
import dev.entities.collections.IdentityHashedListStrategy;
import dev.util.HashedList;
import dev.util.collections.ContainerAdapter;
import dev.util.collections.HashedBoundList;

import java.util.ArrayList;

/**
 * 
 * Represents user support in License Server.
 */

public class LicenseUserSupport implements UserHost {

  protected HashedBoundList fUsers;
  protected HashedBoundList fUserGroups;
  /**
   * Last identity handed out. Users and groups share it, so creating a user and then a group
   * yields 1 and then 2. Identities must be Integer, as the casts in calculateCurrentIdentity
   * require.
   */
  protected int fCurrentIdentity = 0;
  protected HashedList fLicenseGrants;

  public LicenseUserSupport() {
    fUsers = new HashedBoundList(new ArrayList(), new IdentityHashedListStrategy(), new ContainerAdapter() {

      private static final long serialVersionUID = 8174785399399079741L;
      // drops the removed user from all groups and grants
      public void elementRemoved(Object anElement, Object aContainingSource) {
        LicenseUser user = ((LicenseUser) anElement);
        for(LicenseUserGroup userGroup: (Iterable <LicenseUserGroup>) getUserGroups()) {
          userGroup.getUserIdentities().remove(user.getIdentity());
        }
        for(LicenseGrant grant: (Iterable <LicenseGrant>)getLicenseGrants()) {
          grant.getUserIdentities().remove(user.getIdentity());
        }
      }

    });

    fUserGroups = new HashedBoundList(new ArrayList(), new IdentityHashedListStrategy(), new ContainerAdapter() {
      
      private static final long serialVersionUID = -1486372987214847245L;

      // drops the removed group from all grants
      public void elementRemoved(Object anElement, Object aContainingSource) {
        LicenseUserGroup userGroup = ((LicenseUserGroup) anElement);
        for(LicenseGrant grant: (Iterable <LicenseGrant>) getLicenseGrants()) {
          grant.getUserGroupIdentities().remove(userGroup.getIdentity());
        }
      }

    });

    // The grant list has no removal hook, so deleting a grant leaves users and groups untouched.
    fLicenseGrants = new HashedBoundList(new ArrayList(), new IdentityHashedListStrategy());

    fUsers.setNotifyOnSet(false);
    fUserGroups.setNotifyOnSet(false);
  }

  public User getUser(Object anIdentity) {
    return (User)fUsers.get(anIdentity);
  }

  public UserGroup getUserGroup(Object anIdentity) {
    return (UserGroup)fUserGroups.get(anIdentity);
  }

  public HashedList getUserGroups() {
    return fUserGroups;
  }

  public HashedList getUsers() {
    return fUsers;
  }

  public HashedList getUsers(UserGroup anUserGroup) {
    HashedList res = new HashedBoundList(new ArrayList(), new IdentityHashedListStrategy());
    for(Object identity: anUserGroup.getUserIdentities()) {
      User user = getUser(identity);
      // Identities with no matching user are skipped rather than added as null.
      if (user != null) {
        res.add(user);
      }
    }
    return res;
  }

  public LicenseUserGroup getLicenseUserGroup(Object anIdentity) {
    return (LicenseUserGroup) getUserGroup(anIdentity);
  }

  public LicenseUser getLicenseUser(Object anIdentity) {
    return (LicenseUser) getUser(anIdentity);
  }

  public synchronized User createUser() {
    // Only creates the user; it is not added to fUsers here, so the caller must add it.
    return new LicenseUser(new Integer(++ fCurrentIdentity));
  }

  public synchronized UserGroup createUserGroup() {
    return new LicenseUserGroup(new Integer(++ fCurrentIdentity));
  }

  /**
   * Grants take the caller's identity and do not advance the shared counter.
   */
  public synchronized LicenseGrant createLicenseGrant(int anIdentity) {
    return new LicenseGrant(anIdentity);
  }

  public HashedList getLicenseGrants() {
    return fLicenseGrants;
  }
  
  public LicenseGrant getLicenseGrant(int anIdentity) {
    return (LicenseGrant) fLicenseGrants.get(new Integer(anIdentity));
  }

  public HashedList getUsers(LicenseGrant aLicenseGrant) {
    HashedList res = new HashedBoundList(new ArrayList(), new IdentityHashedListStrategy());
    for(Object identity: aLicenseGrant.getUserIdentities()) {
      User user = getUser(identity);
      if (user != null) {
        res.add(user);
      }
    }
    // Members of each listed group are added after the direct users, through getUsers(UserGroup).
    for(Object identity: aLicenseGrant.getUserGroupIdentities()) {
      UserGroup userGroup = getUserGroup(identity);
      if (userGroup != null) {
        res.addAll(getUsers(userGroup));
      }
    }
    return res;
  }

  public void calculateCurrentIdentity() {
    // Example: groups 3 and 7 and user 5 leave the counter at 7, so the next create returns 8.
    // With no users or groups the counter stays 0.
    fCurrentIdentity = 0;
    for(LicenseUserGroup group: (Iterable <LicenseUserGroup>) getUserGroups()) {
      fCurrentIdentity = Math.max(fCurrentIdentity, ((Integer) group.
          getIdentity()).intValue());
    }
    for(LicenseUser user: (Iterable <LicenseUser>) getUsers()) {
      fCurrentIdentity = Math.max(fCurrentIdentity, ((Integer) user.
          getIdentity()). intValue());
    }
  }

  public void updateUserGroups(EntityTransaction aTransaction) {
    EntityTransactionImpl.process(aTransaction, fUserGroups);
  }

  public void updateUsers(EntityTransaction aTransaction) {
    EntityTransactionImpl.process(aTransaction, fUsers);
  }

  public void updateLicenseGrants(EntityTransaction aTransaction) {
    EntityTransactionImpl.process(aTransaction, fLicenseGrants);
  }
}
