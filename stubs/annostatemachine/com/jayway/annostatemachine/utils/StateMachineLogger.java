package com.jayway.annostatemachine.utils;

/**
 * Stand-in for the library's logger interface (com.jayway.annostatemachine.utils).
 */
public interface StateMachineLogger {

    void d(String tag, String msg);

    void w(String tag, String msg);

    void e(String tag, String msg);

    void e(String tag, String msg, Throwable t);
}
