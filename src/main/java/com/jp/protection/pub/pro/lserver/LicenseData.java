/*
 * Read-only description of a requested or granted license that can be serialized, and whose clone
 * is public.
 */
package com.jp.protection.pub.pro.lserver;

import java.io.Serializable;

/**
 * Description of a requested or granted license.
 */
public interface LicenseData extends Serializable, Cloneable
{
    String getLicenseNumber();

    String getProduct();

    int getUserLicensingModel();

    int getLockPeriod();

    int getCheckoutPeriod();

    String getUserName();

    String getHostName();

    String getIpAddress();

    Object clone();
}
