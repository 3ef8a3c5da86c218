/*
 * Serializable LicensingServiceResult whose constructors chain, each setting one more field on top
 * of the result code. Message, ticket and license data stay null unless given, the error code
 * defaults to NONE, and properties start as an empty map. getProperties returns the map itself, so
 * callers add properties by putting into it. License data is the only field with a setter.
 */
package com.jp.protection.pub.pro.lserver;

import java.util.HashMap;
import java.util.Map;

public class LicensingServiceResultImpl implements LicensingServiceResult
{
    public static final long serialVersionUID = 1L;

    protected int fResult;
    protected String fMessage;
    protected String fTicket;
    protected LicensingServiceResult$ErrorCode fErrorCode = LicensingServiceResult$ErrorCode.NONE;
    protected Map fProperties = new HashMap();
    protected LicenseData fLicenseData;

    public LicensingServiceResultImpl(int aResult)
    {
        fResult = aResult;
    }

    public LicensingServiceResultImpl(int aResult, String aMessage)
    {
        this(aResult);
        fMessage = aMessage;
    }

    public LicensingServiceResultImpl(int aResult, String aMessage, String aTicket)
    {
        this(aResult, aMessage);
        fTicket = aTicket;
    }

    public LicensingServiceResultImpl(int aResult, String aMessage, LicensingServiceResult$ErrorCode anErrorCode)
    {
        this(aResult, aMessage);
        fErrorCode = anErrorCode;
    }

    public int getResult() { return fResult; }

    public String getMessage() { return fMessage; }

    public LicensingServiceResult$ErrorCode getErrorCode() { return fErrorCode; }

    public String getTicket() { return fTicket; }

    public Map getProperties() { return fProperties; }

    public LicenseData getLicenseData() { return fLicenseData; }

    public void setLicenseData(LicenseData aLicenseData) { fLicenseData = aLicenseData; }
}
