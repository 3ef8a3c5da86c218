package com.jp.protection.priv.pro.lserver.mx;

import dev.entities.UserGroup;

/**
 * A group of License Server users, identified by an Integer.
 */
public class LicenseUserGroup extends UserGroup {

    public static final long serialVersionUID = 1L;

    public LicenseUserGroup(Integer anIdentity) {
        // The identity is handed unchanged to UserGroup's constructor.
        super(anIdentity);
    }
}
