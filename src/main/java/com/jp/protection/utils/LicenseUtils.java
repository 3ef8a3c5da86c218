package com.jp.protection.utils;

import java.util.StringTokenizer;

/**
 * Helpers of the protection products.
 */
public class LicenseUtils
{
    /**
     * Parses MAC addresses separated by commas, semicolons or whitespace; each
     * address is hex digits, optionally split by ':' or '-'.
     *
     * @throws NumberFormatException for an address that is not hex
     */
    public static long[] toLongs(String aText)
    {
        StringTokenizer tokens = new StringTokenizer(aText, ",; \t\r\n\f");
        // Counted up front to size the array. Empty or blank text gives an empty array; null
        // throws.
        long[] result = new long[tokens.countTokens()];
        for (int i = 0; i < result.length; i++)
        {
            String hex = tokens.nextToken().replace(":", "").replace("-", "");
            // Unsigned parsing, so all 16 hex digits fit. Example: "00:1a:2b:3c:4d:5e" gives
            // 0x001A2B3C4D5E. More than 16 digits throws NumberFormatException.
            result[i] = Long.parseUnsignedLong(hex, 16);
        }
        return result;
    }
}
