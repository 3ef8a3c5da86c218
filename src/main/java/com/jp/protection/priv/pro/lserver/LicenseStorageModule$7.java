/*
 * Reads and writes an entry's supplemental usage limit on the entry itself.
 */
package com.jp.protection.priv.pro.lserver;

import com.jp.protection.pub.pro.ls.LicenseStorage$LicenseEntry;

class LicenseStorageModule$7
implements LicenseStorageModule$PropertyValueProvider {
    final LicenseStorageModule outer;

    LicenseStorageModule$7(LicenseStorageModule outer) {
        this.outer = outer;
    }

    public long getValue(LicenseStorage$LicenseEntry entry) {
        return entry.getSupplementalUsageLimit();
    }

    public void setValue(LicenseStorage$LicenseEntry entry, long value) {
        // Negatives become 0 before narrowing to int, so -4 is stored as 0.
        entry.setSupplementalUsageLimit((int)(value > 0L ? value : 0L));
    }
}
