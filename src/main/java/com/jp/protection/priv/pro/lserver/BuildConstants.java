package com.jp.protection.priv.pro.lserver;

/**
 * Changing COLSEP changes the format of every statistics CSV file.
 */
public class BuildConstants
{
    /** Column separator of the statistics CSV files. */
    public static final String COLSEP = ",";
}
