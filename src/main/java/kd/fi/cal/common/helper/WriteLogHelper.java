package kd.fi.cal.common.helper;

import kd.bos.logging.Log;

/**
 * Writes failures to a plug-in's log. Reads no data.
 */
public class WriteLogHelper {

    private WriteLogHelper() {
    }

    /** Logs an exception as an error, with its message and stack trace. */
    public static void writeErrorLog(Log logger, Exception e) {
        if (logger == null || e == null) {
            return;
        }
        // Some exceptions carry no message, and the class name stands in so the log line is never
        // "null".
        String message = e.getMessage() == null ? e.getClass().getName() : e.getMessage();
        logger.error(message, e);
    }
}
