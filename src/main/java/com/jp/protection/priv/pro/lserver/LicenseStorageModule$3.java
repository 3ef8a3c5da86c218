/*
 * Orders license entries by issue date with the newest first, because the date comparison is
 * negated before it is returned.
 */
package com.jp.protection.priv.pro.lserver;

import com.jp.protection.pub.pro.ls.LicenseStorage$LicenseEntry;

import java.util.Comparator;

class LicenseStorageModule$3
implements Comparator<LicenseStorage$LicenseEntry> {
    final LicenseStorageModule outer;

    LicenseStorageModule$3(LicenseStorageModule outer) {
        this.outer = outer;
    }

    @Override
    public int compare(LicenseStorage$LicenseEntry e1, LicenseStorage$LicenseEntry e2) {
        int n = LicensingServer.z;
        int result = 0;
        // This is a reference check, so entries sharing one date object, or both null, compare as
        // 0. With n at 0, a null e1 date returns 1 and a null e2 date returns -1, so undated
        // entries sort after dated ones.
        if (e1.getLicenseIssueDate() != e2.getLicenseIssueDate()) {
            if (e1.getLicenseIssueDate() == null) {
                result = -1;
                if (n == 0) {
                    return result * -1;
                }
            }
            if (e2.getLicenseIssueDate() == null) {
                result = 1;
                if (n != 0) {
                    result = e1.getLicenseIssueDate().compareTo(e2.getLicenseIssueDate());
                }
            } else {
                result = e1.getLicenseIssueDate().compareTo(e2.getLicenseIssueDate());
            }
        }
        return result * -1;
    }
}
