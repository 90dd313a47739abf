/*
 * Static date helpers built on java.util.Calendar in the default time zone. They shift a Date by
 * days or hours, order Dates with nulls allowed, and set a Date to the first or last millisecond
 * of its day. Others turn a birth date, a gap from now or a millisecond span into localized text
 * from string and plural resources. Each method builds its own Calendar, so no state is shared
 * between calls.
 */
package fr.raldario.core.utils;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fr.raldario.core.R;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class DateUtils {

    /**
     * A null pDate starts from the current time. add carries into month and year, so adding 1 to
     * the last day of a year gives the first day of the next.
     */
    public static Date addDay(Date pDate, int pDay) {
        Calendar cal = Calendar.getInstance();
        if (pDate != null) {
            cal.setTime(pDate);
        }
        cal.add(Calendar.DAY_OF_YEAR, pDay);
        return cal.getTime();
    }

    /**
     * Same null rule as addDay; hours carry into the day, so 23:00 plus 2 gives 01:00 the next
     * day.
     */
    public static Date addHour(Date pDate, int pHour) {
        Calendar cal = Calendar.getInstance();
        if (pDate != null) {
            cal.setTime(pDate);
        }
        cal.add(Calendar.HOUR_OF_DAY, pHour);
        return cal.getTime();
    }

    /**
     * Orders null before any Date and treats two nulls as equal, so lists with missing dates can
     * be sorted.
     */
    public static int compare(final Date pDate1, final Date pDate2) {
        if (pDate1 == null && pDate2 == null) {
            return 0;
        }
        else if (pDate1 == null && pDate2 != null) {
            return -1;
        }
        else if (pDate1 != null && pDate2 == null) {
            return 1;
        }
        else {
            return pDate1.compareTo(pDate2);
        }
    }

    /**
     * Returns midnight at the start of pDate's day in the default time zone; unlike addDay, there
     * is no fallback to the current time for a null pDate.
     */
    @NonNull
    public static Date startOfDay(final Date pDate) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(pDate);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * Returns the last millisecond of the day, 23:59:59.999, so a range from startOfDay to
     * endOfDay covers every instant of that day.
     */
    @NonNull
    public static Date endOfDay(final Date pDate) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(pDate);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        return cal.getTime();
    }

    @NonNull
    public static String getAge(Context pContext, final Date pDateOfBirth) {
        // Age in completed years: the year difference drops by one while this year's birthday is
        // still ahead. A birth on day 15, checked on day 14 of the same month 24 years later,
        // gives 23.
        Calendar c1 = Calendar.getInstance();
        c1.setTime(pDateOfBirth);
        Calendar today = Calendar.getInstance();
        int age = today.get(Calendar.YEAR) - c1.get(Calendar.YEAR);

        if (today.get(Calendar.MONTH) < c1.get(Calendar.MONTH) ||
                (today.get(Calendar.MONTH) == c1.get(Calendar.MONTH) &&
                        today.get(Calendar.DATE) < c1.get(Calendar.DATE))) {
            age--;
        }

        // The number is passed as a string into the age_years format.
        return pContext.getString(R.string.age_years, Integer.toString(age));
    }

    @Nullable
    public static String getInOrAgoString(Context pContext, final Date pDate) {
        // Describes pDate relative to now. The gap is counted in whole 24-hour periods, truncated
        // toward zero, not in calendar days: 30 hours ago gives 1, and anything less than 24 hours
        // away in either direction gives 0.
        final Date today = new Date();
        long diff = today.getTime() - pDate.getTime();
        int days = (int)TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);

        if (days >= 0) {
            if (days == 0) {
                return pContext.getString(R.string.date_today);
            }
            else if (days == 1) {
                return pContext.getString(R.string.date_yersteday);
            }
            else if (days < 7) {
                return pContext.getString(R.string.date_day_ago, Integer.toString(days));
            }
            else if (days < 31) {
                // Days 7 to 30 map to 1 to 4 weeks.
                days = days / 7;
                // The count picks the plural form and also fills the format argument.
                return pContext.getResources().getQuantityString(R.plurals.date_week_ago, days, days);
            }
            else if (days < 365){
                // Months are counted as 31 days, so 45 days gives 1 and 364 gives 11.
                days = days / 31;
                return pContext.getResources().getQuantityString(R.plurals.date_month_ago, days, days);
            }
            else {
                // Years are whole 365-day spans, so 400 days gives 1.
                days = days / 365;
                return pContext.getResources().getQuantityString(R.plurals.date_year_ago, days, days);
            }
        }
        else {
            // Future dates mirror the past branches using -days. -1 means between 24 and 48 hours
            // ahead, because a smaller gap truncates to 0 and is handled as today above.
            if (days == -1) {
                return pContext.getString(R.string.date_tomorow);
            }
            else if (days > -7) {
                return pContext.getString(R.string.date_in_day, Integer.toString(-days));
            }
            else if (days > -31) {
                days = -days / 7;
                return pContext.getResources().getQuantityString(R.plurals.date_in_week, days, days);
            }
            else if (days > -365){
                days = -days / 31;
                return pContext.getResources().getQuantityString(R.plurals.date_in_month, days, days);
            }
            else {
                days = -days / 365;
                return pContext.getResources().getQuantityString(R.plurals.date_in_year, days, days);
            }
        }
    }

    /**
     * Formats a millisecond span as total minutes, then the remaining seconds: 125000 ms gives 2
     * minutes and 125 - 120 = 5 seconds. Hours are not split out, so 90 minutes stays 90. The
     * minute part is left out when it is zero; the second part is always written, even when it is
     * 0.
     */
    public static String getFormattedTimeInterval(Context pContext, long pTimeInterval) {
        StringBuilder sbTimeInterval = new StringBuilder(20);

        // Minute
        long minutes = TimeUnit.MILLISECONDS.toMinutes(pTimeInterval);
        if (minutes > 0) {
            sbTimeInterval.append(minutes).append(' ');
            sbTimeInterval.append(pContext.getResources().getQuantityString(R.plurals.timeinterval_minute, (int)minutes)).append(' ');
        }

        // Seconde
        long seconds = (TimeUnit.MILLISECONDS.toSeconds(pTimeInterval) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(pTimeInterval)));
        sbTimeInterval.append(seconds).append(' ');
        sbTimeInterval.append(pContext.getResources().getQuantityString(R.plurals.timeinterval_second, (int)seconds));

        return sbTimeInterval.toString();
    }
}
