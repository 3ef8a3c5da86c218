package com.jp.protection.priv.pro.lserver.mx;

/**
 * Tells why a license session cannot be revoked.
 */
public class LicenseSessionMgrMBeanException extends Exception
{
    public static final long serialVersionUID = 1L;

    /**
     * The message carries the reason the session cannot be revoked.
     */
    public LicenseSessionMgrMBeanException(String aMessage)
    {
        super(aMessage);
    }
}
