package com.alrora.evityfields.logging;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SystemOutLogWriter implements LogWriter {

    /**
     * Timestamps use 24-hour time with milliseconds and the Swedish locale. SimpleDateFormat is not
     * thread-safe, so each thread has its own.
     */
    private static final ThreadLocal<SimpleDateFormat> mDateTimeFormatter = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", new Locale("sv")));

    @Override
    public void d(String tag, String message) {
        System.out.println(mDateTimeFormatter.get().format(new Date()) + " D/" + tag + ": " + message);
    }

    @Override
    public void e(String tag, String message) {
        System.out.println(mDateTimeFormatter.get().format(new Date()) + " E/" + tag + ": " + message);
    }

    @Override
    public void e(String tag, String message, Throwable err) {
        // The throwable is appended through its toString, so only its class and message are
        // printed, not its stack trace.
        System.out.println(mDateTimeFormatter.get().format(new Date()) + " E/" + tag + ": " + message + " err: " + err);
    }

    @Override
    public void i(String tag, String message) {
        System.out.println(mDateTimeFormatter.get().format(new Date()) + " I/" + tag + ": " + message);
    }

    @Override
    public void w(String tag, String message) {
        System.out.println(mDateTimeFormatter.get().format(new Date()) + " W/" + tag + ": " + message);
    }
}
