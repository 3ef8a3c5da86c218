package com.jp.protection.priv.pro.lserver.mx;

/**
 * Which statistic of a license is asked for.
 */
public enum LicenseStatistics$LicenseStatisticsType
{
    /**
     * Passed with a license number to getLicenseStatistics to pick one statistic.
     */
    UTILIZATION,
    USAGE,
    MEMORY,
    CPU
}
