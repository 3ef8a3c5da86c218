/*
 * A timer task that only calls the outer module's scheduledCheckValid each time it fires.
 */
package com.jp.protection.priv.pro.lserver;

import java.util.TimerTask;

class LicenseStorageModule$2
extends TimerTask {
    final LicenseStorageModule outer;

    LicenseStorageModule$2(LicenseStorageModule outer) {
        this.outer = outer;
    }

    public void run() {
        this.outer.scheduledCheckValid();
    }
}
