package com.jayway.annostatemachine;

/**
 * Stand-in for the library's poster (com.jayway.annostatemachine) that runs a machine's guards
 * and actions on the main thread.
 */
public interface MainThreadPoster {

    void runOnMainThread(Runnable runnable);
}
