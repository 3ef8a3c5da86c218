/*
 * Reports an entry's CPU limit from the License that the outer module resolves for it, otherwise
 * from the entry itself; setValue ignores its arguments.
 */
package com.jp.protection.priv.pro.lserver;

import com.jp.protection.pub.License;
import com.jp.protection.pub.pro.ls.LicenseStorage$LicenseEntry;

class LicenseStorageModule$8
implements LicenseStorageModule$PropertyValueProvider {
    final LicenseStorageModule outer;

    LicenseStorageModule$8(LicenseStorageModule outer) {
        this.outer = outer;
    }

    public long getValue(LicenseStorage$LicenseEntry entry) {
        License l = this.outer.getLicense(entry);
        return l != null ? (long)l.getCPULimit() : entry.getCPULimit();
    }

    public void setValue(LicenseStorage$LicenseEntry entry, long value) {
    }
}
