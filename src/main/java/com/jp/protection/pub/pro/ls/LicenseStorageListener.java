package com.jp.protection.pub.pro.ls;

import java.util.EventListener;

/**
 * Hears of license entries added to, updated in or removed from a license storage.
 */
public interface LicenseStorageListener extends EventListener
{
    /**
     * From addLicense, called with the storage's lock held.
     */
    void licenseEntryAdded(LicenseStorage aLicenseStorage, LicenseStorage$LicenseEntry aChangedEntry);

    void licenseEntryUpdated(LicenseStorage aLicenseStorage, LicenseStorage$LicenseEntry aChangedEntry);

    /**
     * Called only when the entry was in the storage.
     */
    void licenseEntryRemoved(LicenseStorage aLicenseStorage, LicenseStorage$LicenseEntry aChangedEntry);
}
