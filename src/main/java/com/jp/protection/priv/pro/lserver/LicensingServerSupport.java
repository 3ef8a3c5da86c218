/*
 * String keys a client uses for the attributes it passes to the licensing service: the session ID
 * and duration, the product with its edition and major and minor version, and a user hash code.
 */
package com.jp.protection.priv.pro.lserver;

/**
 * Names of the attributes a client passes to the licensing service.
 */
public class LicensingServerSupport
{
    public static final String SESSION_ID_ATTRIBUTE_NAME = "sessionID";
    public static final String SESSION_DURATION_ATTRIBUTE_NAME = "sessionDuration";
    public static final String SESSION_PRODUCT_ATTRIBUTE_NAME = "product";
    public static final String SESSION_PRODUCTEDITION_ATTRIBUTE_NAME = "productEdition";
    public static final String SESSION_PRODUCTMAJORVERSION_ATTRIBUTE_NAME = "productMajorVersion";
    public static final String SESSION_PRODUCTMINORVERSION_ATTRIBUTE_NAME = "productMinorVersion";
    public static final String SESSION_USER_HASHCODE_ATTRIBUTE_NAME = "userHashCode";
}
