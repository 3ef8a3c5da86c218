/*
 * Management interface that reports request counts and license-session counts over a report
 * interval, offers downloadable statistics, and gives per-license statistics and upgrade
 * suggestions.
 */
package com.jp.protection.priv.pro.lserver.mx;

import java.util.Date;

/**
 * Management interface of the licensing server's statistics.
 */
public interface StatisticsMBean
{
    /**
     * Likelihood that a license needs more copies, in rising order.
     */
    enum LicenseUpgradeNeed
    {
        /**
         * Declared in rising order, so comparing ordinals ranks how strong the need is.
         */
        Unlikely, Even, Likely, HighlyLikely, Certainly
    }

    Date getStartTime();

    int getRequestSucceededCount(int aReportInterval);

    int getRequestFailedCount(int aReportInterval);

    int getRequestErrorsCount(int aReportInterval);

    int getActiveLicenseSessionCount();

    int getMaxLicenseSessionCount(int aReportInterval);

    StatisticsMBean$DownloadableStatisticsDescriptor[] getDownloadableStatisticsDescriptors();

    byte[] downloadStatistics(int aDays, String anID);

    String[] getLicenseNumbersSuggestedForUpgrade();

    /**
     * The type chooses whether utilization, usage, memory or CPU figures are returned for the
     * license.
     */
    LicenseStatistics getLicenseStatistics(LicenseStatistics$LicenseStatisticsType aType, String aLicenseNumber);
}
