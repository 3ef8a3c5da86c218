package com.jp.protection.priv.pro.lserver;

import com.jp.protection.pub.pro.lserver.LicenseData;

import dev.util.rule.RuleContext;

import java.util.Map;

/**
 * Context of the license and customer equality rules: a service session, a license session,
 * the license data asked for and the attributes of the new session.
 */
public class LicenseSessionRuleContext implements RuleContext
{
    protected ServerSessionManager$ServerSession fServerSession;
    protected LicenseSessionManager$LicenseSession fLicenseSession;
    protected LicenseData fLicenseData;
    protected Map fSessionAttributes;

    /**
     * All four fields are set together, so calling init again repoints the context to another
     * check.
     */
    public void init(ServerSessionManager$ServerSession aServerSession, LicenseSessionManager$LicenseSession aLicenseSession,
        LicenseData aLicenseData, Map aSessionAttributes)
    {
        fServerSession = aServerSession;
        fLicenseSession = aLicenseSession;
        fLicenseData = aLicenseData;
        fSessionAttributes = aSessionAttributes;
    }

    public ServerSessionManager$ServerSession getServerSession() { return fServerSession; }

    public LicenseSessionManager$LicenseSession getLicenseSession() { return fLicenseSession; }

    public LicenseData getLicenseData() { return fLicenseData; }

    public Map getSessionAttributes() { return fSessionAttributes; }

    /**
     * @return the new session's attribute under the key, else the default value
     */
    public Object getValue(Object aKey, Object aDefaultValue)
    {
        // A null map and a key mapped to null both give the default, so a null attribute cannot be
        // told apart from a missing one.
        Object value = fSessionAttributes != null ? fSessionAttributes.get(aKey) : null;
        return value != null ? value : aDefaultValue;
    }
}
