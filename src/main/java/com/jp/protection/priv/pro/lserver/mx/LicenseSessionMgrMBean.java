/*
 * Declares the remote management contract for license sessions, as a java.rmi.Remote interface. It
 * offers snapshot reads by collection, ID list or single ID, and revocation of one session, of
 * several, or of one using an attribute map. Every method declares
 * LicenseSessionMgrMBeanException, though some implementations never throw it from reads.
 */
package com.jp.protection.priv.pro.lserver.mx;

import java.rmi.Remote;
import java.util.Collection;
import java.util.Map;

public abstract interface LicenseSessionMgrMBean extends Remote
{
    public abstract Collection getLicenseSessions() throws LicenseSessionMgrMBeanException;

    public abstract String[] getLicenseSessionIDs() throws LicenseSessionMgrMBeanException;

    public abstract LicenseSessionData getLicenseSessionData(String aSID) throws LicenseSessionMgrMBeanException;

    public abstract void revokeLicenseSession(String aSessionID, String aRevokeMessage) throws LicenseSessionMgrMBeanException;

    public abstract void revokeLicenseSessions(String[] aSessionIDs, String aRevokeMessage) throws LicenseSessionMgrMBeanException;

    public abstract boolean revokeLicenseSession(String aSessionID, Map<String,String> aAttributes, String aRevokeMessage) throws LicenseSessionMgrMBeanException;
}
