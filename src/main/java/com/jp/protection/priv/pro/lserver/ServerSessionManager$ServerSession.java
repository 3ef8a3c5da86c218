package com.jp.protection.priv.pro.lserver;

import com.jp.protection.pub.pro.lserver.LicenseData;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A client's service session: the license data it last asked for and the tickets of its license locks.
 */
public class ServerSessionManager$ServerSession extends SessionManager$Session
{
    /**
     * null until setLicenseData is called.
     */
    protected LicenseData fLicenseData;
    /**
     * Starts empty; getTickets returns this list itself, so callers add and remove tickets on it
     * directly.
     */
    protected List fTickets = new ArrayList();

    public ServerSessionManager$ServerSession(SessionManager aSessionManager, String anID, Map anAttributes, Date aDate)
    {
        super(aSessionManager, anID, anAttributes, aDate);
    }

    public LicenseData getLicenseData() { return fLicenseData; }

    public void setLicenseData(LicenseData aLicenseData) { fLicenseData = aLicenseData; }

    public List getTickets() { return fTickets; }
}
