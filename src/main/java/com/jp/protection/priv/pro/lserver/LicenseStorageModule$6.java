/*
 * Reports an entry's usage limit: with a resolved License it is the usage limit plus the grace
 * period, where a grace of -1 or less counts as 0 (limit 10 with grace 3 gives 13, with grace -1
 * gives 10); otherwise it is the entry's limit.
 */
package com.jp.protection.priv.pro.lserver;

import com.jp.protection.pub.License;
import com.jp.protection.pub.pro.ls.LicenseStorage$LicenseEntry;

class LicenseStorageModule$6
implements LicenseStorageModule$PropertyValueProvider {
    final LicenseStorageModule outer;

    LicenseStorageModule$6(LicenseStorageModule outer) {
        this.outer = outer;
    }

    public long getValue(LicenseStorage$LicenseEntry entry) {
        License l = this.outer.getLicense(entry);
        return l != null ? (long)(l.getUsageLimit() + (l.getUsageGracePeriod() > -1 ? l.getUsageGracePeriod() : 0)) : entry.getUsageLimit();
    }

    public void setValue(LicenseStorage$LicenseEntry entry, long value) {
    }
}
