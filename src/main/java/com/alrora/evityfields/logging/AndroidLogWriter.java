/*
 * Forwards each LogWriter call unchanged to android.util.Log at the matching level, keeping tag
 * and message; the three-argument error call also passes the throwable, so Android logs its stack
 * trace.
 */
package com.alrora.evityfields.logging;

import android.util.Log;

/**
 * Writes each line to the Android log under its tag.
 */
public class AndroidLogWriter implements LogWriter {

    @Override
    public void d(String tag, String message) {
        Log.d(tag, message);
    }

    @Override
    public void e(String tag, String message) {
        Log.e(tag, message);
    }

    @Override
    public void e(String tag, String message, Throwable err) {
        Log.e(tag, message, err);
    }

    @Override
    public void i(String tag, String message) {
        Log.i(tag, message);
    }

    @Override
    public void w(String tag, String message) {
        Log.w(tag, message);
    }
}
