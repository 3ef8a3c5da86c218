/*
 * Reports an entry's number of copies from the License that the outer module resolves for it,
 * widened from int, or from the entry when there is none; setValue does nothing.
 */
package com.jp.protection.priv.pro.lserver;

import com.jp.protection.pub.License;
import com.jp.protection.pub.pro.ls.LicenseStorage$LicenseEntry;

class LicenseStorageModule$4
implements LicenseStorageModule$PropertyValueProvider {
    final LicenseStorageModule outer;

    LicenseStorageModule$4(LicenseStorageModule outer) {
        this.outer = outer;
    }

    public long getValue(LicenseStorage$LicenseEntry entry) {
        License l = this.outer.getLicense(entry);
        return l != null ? (long)l.getNumberCopies() : entry.getNumberCopies();
    }

    public void setValue(LicenseStorage$LicenseEntry entry, long value) {
    }
}
