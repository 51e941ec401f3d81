/*
 * Writes state machine log lines to standard output prefixed with a level letter; d("Auth",
 * "ready") prints "d Auth: ready".
 */
package com.jayway.annostatemachine.utils;

public class SystemOutLogger implements StateMachineLogger {
    @Override
    public void d(String tag, String msg) {
        System.out.println("d " + tag + ": " + msg);
    }

    @Override
    public void w(String tag, String msg) {
        System.out.println("w " + tag + ": " + msg);
    }

    @Override
    public void e(String tag, String msg) {
        System.out.println("e " + tag + ": " + msg);
    }

    @Override
    public void e(String tag, String msg, Throwable t) {
        System.out.println("e " + tag + ": " + msg);
        // The stack trace goes to standard error, apart from the message line.
        t.printStackTrace();
    }
}
