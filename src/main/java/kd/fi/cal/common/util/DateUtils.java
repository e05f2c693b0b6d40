package kd.fi.cal.common.util;

import java.util.Calendar;
import java.util.Date;

import kd.bos.servicehelper.TimeServiceHelper;

/**
 * Date helpers of the costing reports. The current date comes from the server's time service.
 */
public class DateUtils {

    private DateUtils() {
    }

    /** Today on the server, at 00:00:00.000. */
    public static Date getCurrentSystemDate() {
        return getDayStartTime(TimeServiceHelper.now());
    }

    /** The same day at 00:00:00.000; null stays null. */
    public static Date getDayStartTime(Date date) {
        if (date == null) {
            return null;
        }
        // Calendar.getInstance uses the JVM's default time zone, so the day is the day in that
        // zone.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /** The same day at 23:59:59.999; null stays null. */
    public static Date getDayEndTime(Date date) {
        if (date == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        // With 999 ms this is the last millisecond of the day, so a "<=" comparison with it
        // includes every time on that day.
        cal.set(Calendar.MILLISECOND, 999);
        return cal.getTime();
    }
}
