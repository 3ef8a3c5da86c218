/*
 * Reads and writes an entry's supplemental CPU limit on the entry itself.
 */
package com.jp.protection.priv.pro.lserver;

import com.jp.protection.pub.pro.ls.LicenseStorage$LicenseEntry;

class LicenseStorageModule$9
implements LicenseStorageModule$PropertyValueProvider {
    final LicenseStorageModule outer;

    LicenseStorageModule$9(LicenseStorageModule outer) {
        this.outer = outer;
    }

    public long getValue(LicenseStorage$LicenseEntry entry) {
        return entry.getSupplementalCPULimit();
    }

    public void setValue(LicenseStorage$LicenseEntry entry, long value) {
        // Negatives become 0 before narrowing to int, so -2 is stored as 0.
        entry.setSupplementalCPULimit((int)(value > 0L ? value : 0L));
    }
}
