/*
 * String identifiers for the licensing service's operations: getting a license, obtaining and
 * releasing a license lock, and releasing a service.
 */
package com.jp.protection.priv.pro.lserver;

/**
 * Identifiers of the licensing service's operations.
 */
public class LicenseServerConstants
{
    public static final String SERVICE_ID_GET_LICENSE = "getLicense";
    public static final String SERVICE_ID_OBTAIN_LICENSELOCK = "obtainLicenseLock";
    public static final String SERVICE_ID_RELEASE_LICENSELOCK = "releaseLicenseLock";
    public static final String SERVICE_ID_RELEASE_SERVICE = "releaseService";
}
