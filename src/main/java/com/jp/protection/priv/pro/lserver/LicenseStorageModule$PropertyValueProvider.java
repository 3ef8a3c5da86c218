package com.jp.protection.priv.pro.lserver;

import com.jp.protection.pub.pro.ls.LicenseStorage$LicenseEntry;

/**
 * Reads and writes one numeric value of a license entry.
 */
interface LicenseStorageModule$PropertyValueProvider
{
    /**
     * Values are long so memory limits fit; callers narrow the count-like totals to int.
     */
    long getValue(LicenseStorage$LicenseEntry anEntry);

    void setValue(LicenseStorage$LicenseEntry anEntry, long aValue);
}
