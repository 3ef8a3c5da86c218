/*
 * A file filter that accepts every directory, and any file whose lowercased name ends with one of
 * the outer module's license extensions and that the module says it can import.
 */
package com.jp.protection.priv.pro.lserver;

import java.io.File;
import java.io.FileFilter;
import java.util.Iterator;

class LicenseStorageModule$12
implements FileFilter {
    final LicenseStorageModule outer;

    LicenseStorageModule$12(LicenseStorageModule outer) {
        this.outer = outer;
    }

    public boolean accept(File pathname) {
        int n = LicensingServer.z;
        boolean result = pathname.isDirectory();
        if (!result) {
            Iterator iterator = this.outer.fLicenseFileExtensionSet.iterator();
            while (iterator.hasNext()) {
                String ext = (String) iterator.next();
                result = pathname.getName().toLowerCase().endsWith(ext) && this.outer.canImportLicenseFile(pathname);
                // With n at 0, a miss continues to the next extension and the first match breaks,
                // so a file passes if any extension matched; with no extensions, a file is
                // rejected.
                if ((!result || n != 0) && n == 0) continue;
                break;
            }
        }
        return result;
    }
}
