/*
 * Minimal serializable entity holding only its identity, so that it can be keyed and found in a
 * HashedList.
 */
package dev.entities;

import java.io.Serializable;

public class User implements IdentityHolder, Serializable {

    public static final long serialVersionUID = 1L;

    protected Object fIdentity;

    public User(Object anIdentity) {

        fIdentity = anIdentity;

    }

    public Object getIdentity() {

        return fIdentity;

    }

    public void setIdentity(Object anIdentity) {

        fIdentity = anIdentity;

    }

}
