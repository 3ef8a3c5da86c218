/*
 * Reads and writes an entry's supplemental memory limit directly on the entry.
 */
package com.jp.protection.priv.pro.lserver;

import com.jp.protection.pub.pro.ls.LicenseStorage$LicenseEntry;

class LicenseStorageModule$11
implements LicenseStorageModule$PropertyValueProvider {
    final LicenseStorageModule outer;

    LicenseStorageModule$11(LicenseStorageModule outer) {
        this.outer = outer;
    }

    public long getValue(LicenseStorage$LicenseEntry entry) {
        return entry.getSupplementalMemoryLimit();
    }

    public void setValue(LicenseStorage$LicenseEntry entry, long value) {
        // Negative values are clamped, so -5 is stored as 0, while 7 stays 7.
        entry.setSupplementalMemoryLimit(value > 0L ? value : 0L);
    }
}
