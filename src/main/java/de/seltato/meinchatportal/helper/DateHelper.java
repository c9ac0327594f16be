/*
 * Converts date strings from one pattern to another, parsing with a US locale and formatting with
 * a German one, and renders a calendar as day.month.year text. Every formatDate overload and
 * formatOutDate funnel into the three-argument formatDate. Where an argument is omitted they fill
 * in "yyyy-MM-dd HH:mm:ss" as the input pattern and "dd.MM.yyyy" as the output pattern.
 */
package de.seltato.meinchatportal.helper;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public final class DateHelper {
    private static final String TAG = DateHelper.class.getSimpleName();

    private DateHelper() {

    }

    public static String formatDate(String oldDate, String oldDateFormat, String newDateFormat) {
        String formatedString;
        final SimpleDateFormat oldFormat = new SimpleDateFormat(oldDateFormat, Locale.US);
        final SimpleDateFormat newFormat = new SimpleDateFormat(newDateFormat, Locale.GERMAN);
        try {
            final Date date = oldFormat.parse(oldDate);
            formatedString = newFormat.format(date);
        } catch (Exception e) {
            Log.d(TAG, "formatDate", e);
            formatedString = "unbekannt";
        }
        return formatedString;
    }

    public static String formatOutDate(String oldDate, String newDateFormat) {
        return formatDate(oldDate, "yyyy-MM-dd HH:mm:ss", newDateFormat);
    }

    public static String formatDate(String oldDate, String oldDateFormat) {
        return formatDate(oldDate, oldDateFormat, "dd.MM.yyyy");
    }

    public static String formatDate(String oldDate) {
        return formatDate(oldDate, "yyyy-MM-dd HH:mm:ss", "dd.MM.yyyy");
    }

    @SuppressWarnings("unused")
    public static GregorianCalendar getDateFromString(String date, String dateFormat) {
        final SimpleDateFormat oldFormat = new SimpleDateFormat(dateFormat, Locale.US);
        // Stays null when parsing fails, so callers receive null instead of an exception.
        GregorianCalendar cal = null;
        try {
            final Date dateObj = oldFormat.parse(date);
            cal = new GregorianCalendar();
            cal.setTime(dateObj);
        } catch (Exception e) {
            Log.d(TAG, "getDateFromString", e);
        }
        return cal;
    }

    public static String fromCal(GregorianCalendar cal) {
        // Unlike formatDate, this formats with the device's default locale.
        final SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        return format.format(cal.getTime());
    }
}
