/*
 * A timer task that logs the inbox path, imports license files from that folder with the flag
 * true, logs a second message if the import returns false, and always asks the outer module to
 * schedule the next check.
 */
package com.jp.protection.priv.pro.lserver;

import java.io.File;
import java.util.TimerTask;

class LicenseStorageModule$1
extends TimerTask {
    /**
     * Two log messages set once in the static initializer: index 1 comes before the absolute inbox
     * path, and index 0 follows an import that returned false.
     */
    private static final String[] messages;

    final LicenseStorageModule outer;

    LicenseStorageModule$1(LicenseStorageModule outer) {
        this.outer = outer;
    }

    public void run() {
        this.outer.debug(messages[1] + new File(this.outer.fInboxPath).getAbsolutePath());
        try {
            if (!this.outer.importLicensesFromInbox(new File(this.outer.fInboxPath), true)) {
                this.outer.debug(messages[0]);
            }
        }
        finally {
            // Kept in finally so that a thrown import still schedules the next run; otherwise one
            // exception would end inbox polling.
            this.outer.scheduleCheckInbox();
        }
    }

    static {
        String[] stringArray = new String[2];
        stringArray[0] = decode("");
        stringArray[1] = decode("");
        messages = stringArray;
    }

    // XORs each character with a key cycling through five values
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        int index = 0;
        while (index < chars.length) {
            chars[index] = (char)(chars[index] ^ (index % 5 != 0 ? (index % 5 != 1 ? (index % 5 != 2 ? (index % 5 != 3 ? 14 : 83) : 16) : 54) : 7));
            ++index;
        }
        return new String(chars).intern();
    }
}
