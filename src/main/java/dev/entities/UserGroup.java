/*
 * Serializable group entity that holds its members' identities rather than the User objects.
 * getUserIdentities returns the live collection, so members are added and removed through it
 * directly.
 */
package dev.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

public class UserGroup implements IdentityHolder, Serializable {

    public static final long serialVersionUID = 1L;

    protected Object fIdentity;
    protected Collection fUserIdentities = new ArrayList();

    public UserGroup(Object anIdentity) {

        fIdentity = anIdentity;

    }

    public Object getIdentity() {

        return fIdentity;

    }

    public void setIdentity(Object anIdentity) {

        fIdentity = anIdentity;

    }

    public Collection getUserIdentities() {

        return fUserIdentities;

    }

}
