/*
 * Entity with a replaceable identity object that serves as its lookup key.
 */
package dev.entities;

public interface IdentityHolder {

    public Object getIdentity();

    public void setIdentity(Object anIdentity);

}
