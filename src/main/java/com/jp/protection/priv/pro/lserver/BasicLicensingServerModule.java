package com.jp.protection.priv.pro.lserver;

import java.util.Map;

/**
 * Base of the licensing server's modules: keeps the server and has a lifecycle.
 */
public class BasicLicensingServerModule
{
    public static int z;

    protected LicensingServer fLicensingServer;

    /**
     * Subclasses call this first, since debug and error reach the logger through the server kept
     * here.
     */
    public boolean init(LicensingServer aLicensingServer, Map aParameters)
    {
        fLicensingServer = aLicensingServer;
        return true;
    }

    /**
     * Called on every module before any is released, while the others still work.
     */
    public void preRelease()
    {
        debug(getClass().getName() + " releasing");
    }

    public void release()
    {
        // After this, debug and error throw NullPointerException, and LicenseStorageModule stops
        // rescheduling its inbox check.
        fLicensingServer = null;
    }

    public LicensingServer getLicensingServer()
    {
        return fLicensingServer;
    }

    public void debug(String aMessage)
    {
        fLicensingServer.getLogger().debug(aMessage);
    }

    public void error(Throwable anError)
    {
        fLicensingServer.getLogger().error(anError);
    }
}
