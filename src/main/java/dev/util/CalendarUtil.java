/*
 * Static helpers on java.util.Date, all in the JVM's default time zone. incDay adds calendar days
 * through Calendar, so across a daylight-saving change the wall-clock time is kept. formatDate
 * builds a fresh SimpleDateFormat per call, so no formatter is shared.
 */
package dev.util;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;

public class CalendarUtil {

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    // whole calendar days from aSecond to aFirst, by the local date of each
    public static int getDaysDifferenceInt(Date aFirst, Date aSecond) {

        // For aFirst at 01:00 and aSecond at 23:00 the evening before, the result is 1, though
        // only two hours lie between.
        return (int) ChronoUnit.DAYS.between(toLocalDate(aSecond), toLocalDate(aFirst));

    }

    protected static LocalDate toLocalDate(Date aDate) {

        return aDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();

    }

    public static Date incDay(Date aDate, int aDays) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(aDate);
        calendar.add(Calendar.DAY_OF_MONTH, aDays);
        return calendar.getTime();

    }

    public static Date max(Date aFirst, Date aSecond) {

        if (aFirst == null) {

            return aSecond;

        }

        if (aSecond == null) {

            return aFirst;

        }

        return aFirst.after(aSecond) ? aFirst : aSecond;

    }

    public static String formatDate(Date aDate) {

        return new SimpleDateFormat(DATE_FORMAT).format(aDate);

    }

}
