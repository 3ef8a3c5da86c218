package com.jp.protection.pub.pro.lserver;

/**
 * A client's license request, passed to the licensing service.
 */
public class LicenseData$Request extends LicenseDataImpl
{
    public static final long serialVersionUID = 1L;

    public LicenseData$Request()
    {
    }

    /**
     * Copies every field of the given data.
     */
    public LicenseData$Request(LicenseDataImpl aLicenseData)
    {
        super(aLicenseData);
    }
}
