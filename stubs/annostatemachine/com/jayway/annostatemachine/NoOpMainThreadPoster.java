package com.jayway.annostatemachine;

/**
 * Stand-in for the library's poster without a main thread (com.jayway.annostatemachine): runs the
 * runnable at once on the calling thread, which waits for it.
 */
public class NoOpMainThreadPoster implements MainThreadPoster {

    @Override
    public void runOnMainThread(Runnable runnable) {
        runnable.run();
    }
}
