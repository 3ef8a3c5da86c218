/*
 * Session manager of the licensing service whose factory method builds ServerSession objects, each
 * of which holds license data and lock tickets.
 */
package com.jp.protection.priv.pro.lserver;

import java.util.Map;

/**
 * Keeps the service sessions of the licensing service.
 */
public class ServerSessionManager extends SessionManager
{
    public ServerSessionManager(LicensingServer aLicensingServer)
    {
        super(aLicensingServer);
    }

    protected SessionManager$Session createSessionImpl(Map anAttributes)
    {
        // Each new session gets a fresh ID from the base class and a null date.
        return new ServerSessionManager$ServerSession(this, getNewSessionID(), anAttributes, null);
    }
}
