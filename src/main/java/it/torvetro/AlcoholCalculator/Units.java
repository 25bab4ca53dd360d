/*
 * Converts body weight, drink volume and length between metric and pound/ounce/inch units, and
 * turns Calendar values into short display strings. calToDateTime joins calToDate and calToTime,
 * and both use isSameDay against a fresh current Calendar to pick the labels "today", "yesterday",
 * "tomorrow" or "now" before falling back to locale or hand-built formats.
 */
package it.torvetro.AlcoholCalculator;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;

public class Units {
    /**
     * Each factor is the number of target units per metric unit, so metric-to-other conversions
     * multiply and the reverse ones divide.
     */
    private final static float lbinkg = 2.2046225f;
    private final static float usozinml = 0.0338140f;
    private final static float impozinml = 0.0351951f;
    private final static float ginoz = 0.035f;
    private final static float cminin = 2.54f;

    public static float kgToLb(float f) {
        return f * lbinkg;
    }

    public static float lbToKg(float f) {
        return f / lbinkg;
    }

    /**
     * The imperial flag picks the imperial fluid ounce over the US one; mlToImpOz and mlToUsOz
     * give the same results without the flag.
     */
    public static float mlToOz(float ml, boolean imperial) {
        if(imperial) return ml * impozinml;
        else return ml * usozinml;
    }

    public static float ozToMl(float oz, boolean imperial) {
        if(imperial) return oz / impozinml;
        else return oz / usozinml;
    }

    public static float mlToImpOz(float ml) {
        return ml * impozinml;
    }

    public static float impozToMl(float oz) {
        return oz / impozinml;
    }

    public static float mlToUsOz(float ml) {
        return ml * usozinml;
    }

    public static float usozToMl(float oz) {
        return oz / usozinml;
    }

    public static float gToOz(float f) {
        return f * ginoz;
    }

    public static float ozToG(float f) {
        return f / ginoz; 
    }

    public static float cmToIn(float f) {
        return f / cminin;
    }

    public static float inToCm(float f) {
        return f * cminin;
    }

    public static boolean isSameDay(Calendar cal1, Calendar cal2) {
        return (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
               (cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR)));
    }

    public static String calToDateTime(Calendar cal, Context context) {
        Calendar cur_cal =  Calendar.getInstance();
        if(isSameDay(cal, cur_cal))
          return calToTime(cal, context);
        else
          return String.format("%s %s", calToDate(cal, context), calToTime(cal, context));
    }

    public static String calToDate(Calendar cal, Context context) {
        Calendar cur_cal = Calendar.getInstance();
        if(isSameDay(cal, cur_cal)) {
          return context.getResources().getString(R.string.today);
        }
        // The same calendar is moved back one day for yesterday and then forward two for tomorrow,
        // and add rolls across year boundaries.
        cur_cal.add(Calendar.DAY_OF_YEAR, -1);
        if(isSameDay(cal, cur_cal)) {
            return context.getResources().getString(R.string.yesterday);
        }
        cur_cal.add(Calendar.DAY_OF_YEAR, 2);
        if(isSameDay(cal, cur_cal)) {
            return context.getResources().getString(R.string.tomorrow);
        }
        return DateFormat.getDateFormat(context).format(cal.getTime());
    } 

    public static String calToTime(Calendar cal, Context context) {
        Calendar cur_cal = Calendar.getInstance();
        // Seconds and milliseconds are cleared so "now" matches only a cal set to the current
        // minute with zero seconds and milliseconds.
        cur_cal.set(Calendar.MILLISECOND, 0);
        cur_cal.set(Calendar.SECOND, 0);
        boolean isnow = cal.compareTo(cur_cal) == 0;
        if(isnow) {
          return context.getResources().getString(R.string.now);
        }
        Boolean fmt = DateFormat.is24HourFormat(context);
        String ampm = "am";
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int min = cal.get(Calendar.MINUTE);
        String res;
        if(fmt) {
            res = String.format("%2d:%02d", hour, min);
        }
        else {
            // In 12-hour mode, 13 becomes 1pm, 0 becomes 12am and 12 stays 12pm; %2d pads
            // single-digit hours with a space.
            if(hour >= 12) {
                ampm = "pm";
                hour -= 12;
            }
            if(hour == 0) {
                hour = 12;
            }
            res = String.format("%2d:%02d%s", hour, min, ampm);
        }
        return res;
    }

    static int minutesDiff(Calendar cur_cal, Calendar cal) {
        long milliseconds = cur_cal.getTimeInMillis() - cal.getTimeInMillis();
        // Division truncates before the absolute value, so 90 seconds apart in either order gives
        // 1.
        return (int) Math.abs((milliseconds / (60 * 1000)));
    } 
}
