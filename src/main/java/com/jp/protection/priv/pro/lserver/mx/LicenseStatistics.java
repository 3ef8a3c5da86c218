package com.jp.protection.priv.pro.lserver.mx;

import java.io.Serializable;
import java.util.Date;

/**
 * One statistic of a license: its current value, the license's limit (range end),
 * the highest value asked for, the overflow of a refused request and the date of the last change.
 */
public interface LicenseStatistics extends Serializable
{
    long getCurrent();

    long getRangeEnd();

    long getMax();

    long getOverflow();

    /**
     * May be null; the implementation stores no date when given 0.
     */
    Date getDate();
}
