package de.seltato.meinchatportal.helper;

import android.content.res.Resources;

import de.seltato.meinchatportal.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

public final class ZodiacHelper {
    /**
     * Signs in calendar order, starting with the one that begins the year.
     */
    private static final int[] SIGNS = {R.string.zodiac_capricorn, R.string.zodiac_aquarius, R.string.zodiac_pisces,
            R.string.zodiac_aries, R.string.zodiac_taurus, R.string.zodiac_gemini, R.string.zodiac_cancer,
            R.string.zodiac_leo, R.string.zodiac_virgo, R.string.zodiac_libra, R.string.zodiac_scorpio,
            R.string.zodiac_sagittarius};

    /**
     * First day of each month that belongs to the next sign, e.g. from 21 January on Aquarius.
     */
    private static final int[] FIRST_DAY_OF_NEXT_SIGN = {21, 20, 21, 21, 21, 22, 23, 24, 24, 24, 23, 22};

    private ZodiacHelper() {
    }

    /**
     * @return the name of the sign of the given date, or "" if the date does not parse.
     */
    public static String getZodiac(String date, String dateFormat, Resources res) {
        final GregorianCalendar cal = DateHelper.getDateFromString(date, dateFormat);
        if (cal == null || res == null) {
            return "";
        }
        final int month = cal.get(Calendar.MONTH);
        // Calendar months run from 0. Before the month's cut-over day the sign has the month's
        // index, from that day on the next one. E.g. 25 December: month 11, 25 ≥ 22, so (11 + 1) %
        // 12 = 0, Capricorn.
        final int sign = cal.get(Calendar.DAY_OF_MONTH) < FIRST_DAY_OF_NEXT_SIGN[month] ? month : (month + 1) % 12;
        return res.getString(SIGNS[sign]);
    }
}
