/*
 * Declares the management contract for access-list conditions and the rule-type codes passed as
 * aRuleType. The codes are not in order of declaration: ACL_CHECKOUT_LICENSE is 5 and ACL_GLOBAL
 * is 4.
 */
package com.jp.protection.priv.pro.lserver.mx;

import dev.util.rule.ComplexCondition;

public abstract interface AccessListMgrMBean
{
    public static final int ACL_CREATE_SERVICE = 0;
    public static final int ACL_LOCK_LICENSE_NAMED = 1;
    public static final int ACL_LOCK_LICENSE_FLOATING = 2;
    public static final int ACL_LEASE_LICENSE = 3;
    public static final int ACL_CHECKOUT_LICENSE = 5;
    public static final int ACL_GLOBAL = 4;

    public abstract ComplexCondition getCondition(int aRuleType, boolean aEnabledType);

    public abstract void updateCondition(ComplexCondition aCondition, int aRuleType, boolean aEnabledType);
}
