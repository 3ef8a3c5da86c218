/*
 * Holds one management account as it is loaded from or saved to the users file: the name, the
 * password, a numeric role and the time the password was last changed. Only the password and the
 * change date can change after construction.
 */
package com.jp.protection.priv.pro.lserver;

import java.util.Date;

/**
 * An account of the licensing server's management.
 */
public class LicensingServerAuthenticator$User
{
    protected String fName;
    protected String fPassword;
    protected int fRole;
    /**
     * Stays null until it is set; the authenticator sets it to null when the users file has no
     * change time for the account.
     */
    protected Date fPasswordChangeDate;

    public LicensingServerAuthenticator$User(String aName, String aPassword, int aRole)
    {
        fName = aName;
        fPassword = aPassword;
        fRole = aRole;
    }

    public String getName() { return fName; }

    public String getPassword() { return fPassword; }

    public void setPassword(String aPassword) { fPassword = aPassword; }

    /**
     * @return 1 administrator, 2 manager, 3 user
     */
    public int getRole() { return fRole; }

    public Date getPasswordChangeDate() { return fPasswordChangeDate; }

    public void setPasswordChangeDate(Date aPasswordChangeDate) { fPasswordChangeDate = aPasswordChangeDate; }
}
