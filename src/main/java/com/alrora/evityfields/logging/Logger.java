/*
 * Static logging front end that forwards every debug, info, warning and error call to one
 * replaceable LogWriter, which starts as a SystemOutLogWriter. The writer sits in a static field,
 * so a replacement applies to all later calls from every class.
 */
package com.alrora.evityfields.logging;

public class Logger {

    private static final String TAG = Logger.class.getSimpleName();
    private static LogWriter logWriter = new SystemOutLogWriter();

    /**
     * The argument must be non-null, because the confirmation message is written through the new
     * writer itself.
     */
    public static void setLogWriter(LogWriter logWriter) {
        Logger.logWriter = logWriter;
        logWriter.d(TAG, "Setting new logWriter: " + logWriter.getClass().getSimpleName());
    }

    public static void d(String tag, String message) {
        logWriter.d(tag, message);
    }

    public static void w(String tag, String message) {
        logWriter.w(tag, message);
    }

    public static void e(String tag, String message) {
        logWriter.e(tag, message);
    }

    public static void e(String tag, String message, Throwable err) {
        logWriter.e(tag, message, err);
    }

    public static void i(String tag, String message) {
        logWriter.i(tag, message);
    }
}
