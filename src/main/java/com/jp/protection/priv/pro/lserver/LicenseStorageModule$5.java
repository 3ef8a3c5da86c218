/*
 * Reads and writes an entry's supplemental number of copies on the entry itself.
 */
package com.jp.protection.priv.pro.lserver;

import com.jp.protection.pub.pro.ls.LicenseStorage$LicenseEntry;

class LicenseStorageModule$5
implements LicenseStorageModule$PropertyValueProvider {
    final LicenseStorageModule outer;

    LicenseStorageModule$5(LicenseStorageModule outer) {
        this.outer = outer;
    }

    public long getValue(LicenseStorage$LicenseEntry entry) {
        return entry.getSupplementalNumberCopies();
    }

    public void setValue(LicenseStorage$LicenseEntry entry, long value) {
        // Unlike the other supplemental setters, this one does not clamp negatives, and it narrows
        // the value to int.
        entry.setSupplementalNumberCopies((int)value);
    }
}
