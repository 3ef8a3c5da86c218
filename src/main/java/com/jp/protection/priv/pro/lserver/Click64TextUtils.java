/*
 * Converts a millisecond duration to h:mm:ss text, optionally with milliseconds, and parses such
 * text back.
 */
package com.jp.protection.priv.pro.lserver;

/**
 * Duration to text and back, as h:mm:ss.
 */
public class Click64TextUtils
{
    public static String getTimeString(long aMilliSeconds, boolean aShowMilliSeconds)
    {
        long seconds = aMilliSeconds / 1000;
        // 3725004 ms gives 3725 s and so 1:02:05; hours are never wrapped at 24.
        String result = String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        return aShowMilliSeconds ? result + String.format(".%03d", aMilliSeconds % 1000) : result;
    }

    public static long getTimeMilliSeconds(String aTimeString)
    {
        String[] parts = aTimeString.trim().split(":");
        double seconds = 0;
        for (int i = 0; i < parts.length; i++) {
            // Each part multiplies the running total by 60 before adding, so "1:02:05.5" gives
            // 3725.5 s and 3725500 ms.
            seconds = seconds * 60 + Double.parseDouble(parts[i]);
        }
        return Math.round(seconds * 1000);
    }
}
