package com.jp.protection.pub.pro.lserver;

/**
 * Reason a license request failed.
 */
public enum LicensingServiceResult$ErrorCode
{
    /**
     * Default of a result that carries no failure reason.
     */
    NONE,
    NUMBER_OF_COPIES_EXCEEDED,
    USAGE_LIMIT_EXCEEDED,
    CPU_LIMIT_EXCEEDED,
    MEMORY_LIMIT_EXCEEDED
}
