package kd.fi.cal.common.util;

import java.util.Collection;

/**
 * Small string and collection helpers shared by the costing reports.
 */
public class CommonUtils {

    private CommonUtils() {
    }

    /**
     * Strips the commas at both ends of a comma-separated list, e.g. "a,b," gives "a,b" and ",a,"
     * gives "a". Null stays null.
     */
    public static String trimComma(String str) {
        if (str == null) {
            return null;
        }
        int begin = 0;
        int end = str.length();
        // The check begin < end stops an all-comma string from running past its end, so ",,,"
        // gives "".
        while (begin < end && str.charAt(begin) == ',') {
            begin++;
        }
        // Only the ends are stripped, so ",a,,b," gives "a,,b"; the check end > begin keeps the
        // two scans from crossing.
        while (end > begin && str.charAt(end - 1) == ',') {
            end--;
        }
        return str.substring(begin, end);
    }

    /** Whether a collection is null or has no elements. */
    public static boolean isNull4List(Collection<?> list) {
        return list == null || list.isEmpty();
    }
}
