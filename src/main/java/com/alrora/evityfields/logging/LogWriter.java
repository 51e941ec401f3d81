package com.alrora.evityfields.logging;

/**
 * Where Logger sends its lines; Logger.setLogWriter installs one.
 */
public interface LogWriter {
    void d(String tag, String message);

    void e(String tag, String message);

    void e(String tag, String message, Throwable err);

    void i(String tag, String message);

    void w(String tag, String message);
}
