package com.jp.protection.priv.pro.lserver;

import java.io.Serializable;
import java.security.Principal;

/**
 * A user logged in to the licensing server's management, with the user's role.
 */
public class LicensingServerAuthenticator$Principal implements Principal, Serializable
{
    public static final long serialVersionUID = 1L;

    protected String fName;
    protected int fRole;

    /**
     * Both values are kept as given, with no check; the role is copied from the matching user at
     * login.
     */
    public LicensingServerAuthenticator$Principal(String aName, int aRole)
    {
        fName = aName;
        fRole = aRole;
    }

    public String getName() { return fName; }

    public int getRole() { return fRole; }
}
