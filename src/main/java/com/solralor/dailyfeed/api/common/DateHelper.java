/*
 * Static date helpers that parse and format with SimpleDateFormat patterns and add days or months
 * through Calendar. Others format with the device's Android date and time settings, strip the time
 * of day, or read the year.
 */
package com.solralor.dailyfeed.api.common;

import android.content.Context;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DateHelper {

    /**
     * Uses the default locale, so month and day names in the pattern are parsed in the device
     * language; pass a locale for fixed-format input.
     */
    public static Date parseDate(String dateString, String pattern) throws ParseException {
        return parseDate(dateString, pattern, Locale.getDefault());
    }

    public static Date parseDate(String dateString, String pattern, Locale locale)
            throws ParseException {
        // A new formatter is made on each call, so no formatter is shared between threads.
        SimpleDateFormat formatter = new SimpleDateFormat(pattern,
                locale);
        return formatter.parse(dateString);
    }

    public static String formatDate(Date date, String pattern) {
        SimpleDateFormat formatter = new SimpleDateFormat(pattern,
                Locale.getDefault());
        return formatter.format(date);
    }

    public static String formatDate(Date date) {
        return DateFormat.getDateInstance(DateFormat.LONG).format(date);
    }

    /**
     * Calendar handles rollover, so adding 1 day to the last day of a year lands in the next year;
     * negative values subtract.
     */
    public static Date getDatePlusDays(Date date, int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DAY_OF_YEAR, days);
        return c.getTime();
    }

    /**
     * Month arithmetic clamps the day, so the 31st plus one month becomes the last day of a 30-day
     * month.
     */
    public static Date getDatePlusMonths(Date date, int months) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.MONTH, months);
        return c.getTime();
    }

    /**
     * This method and the two after it return null for a null date, and otherwise follow the
     * user's system date or time format settings.
     */
    public static String getDateLocaleString(Context context, Date date) {
        String value = null;
        if (date != null) {
            value = android.text.format.DateFormat.getDateFormat(context).format(date);
        }
        return value;
    }

    public static String getLongDateLocaleString(Context context, Date date) {
        String value = null;
        if (date != null) {
            value = android.text.format.DateFormat.getLongDateFormat(context).format(date);
        }
        return value;
    }

    public static String getTimeString(Context context, Date date) {
        String value = null;
        if (date != null) {
            value = android.text.format.DateFormat.getTimeFormat(context).format(date);
        }
        return value;
    }

    public static Date getCurrentDateWithoutTime() {
        return getDateWithoutTime(new Date());
    }

    /**
     * Rebuilds the date from year, month and day only, which gives midnight in the default time
     * zone; a null date gives null.
     */
    public static Date getDateWithoutTime(Date date) {
        Date result = null;
        if (date != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            result = (new GregorianCalendar(
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH))).getTime();
        }

        return result;
    }

    /**
     * Returns the year of the date passed in, read in the default time zone; callers pass new
     * Date() for the current year.
     */
    public static int getCurrentYear(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR);
    }
}
