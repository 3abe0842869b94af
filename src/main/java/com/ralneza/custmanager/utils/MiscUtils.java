/*
 * Formats epoch milliseconds as date strings in the US locale and the JVM default time zone. Three
 * shared SimpleDateFormat instances are created once: full date to milliseconds, short month/day
 * hour:minute, and full date to seconds.
 */
package com.ralneza.custmanager.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MiscUtils {
    private static SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US);
    private static SimpleDateFormat sdFormatShort = new SimpleDateFormat("MM/dd HH:mm", Locale.US);
    private static SimpleDateFormat sdFormatYear2Second = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);

    /**
     * Omits the year. Example: 0 ms with a UTC default zone gives "01/01 00:00".
     */
    public static String toDateHourString(long timeMillis) {
        return sdFormatShort.format(new Date(timeMillis));
    }

    public static String toDateSecondsString(long timeMillis) {
        return sdFormat.format(new Date(timeMillis));
    }

    public static String toYear2SecondString(long timeMillis) {
        return sdFormatYear2Second.format(new Date(timeMillis));
    }
}
