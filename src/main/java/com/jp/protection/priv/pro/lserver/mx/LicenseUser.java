package com.jp.protection.priv.pro.lserver.mx;

import dev.entities.User;

/**
 * A user of the License Server, identified by an Integer.
 */
public class LicenseUser extends User {

    public static final long serialVersionUID = 1L;

    public LicenseUser(Integer anIdentity) {
        // The identity is handed unchanged to User's constructor.
        super(anIdentity);
    }
}
