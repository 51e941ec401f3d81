package com.jayway.annostatemachine.android.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jayway.annostatemachine.MainThreadPoster;

/**
 * Stand-in for the library's Android poster (com.jayway.annostatemachine.android.util): runs the
 * runnable on the app's main thread, at once when already there, else posted to the main looper.
 */
public class AndroidMainThreadPoster implements MainThreadPoster {

    private final Handler mainHandler;

    public AndroidMainThreadPoster(Context context) {
        mainHandler = new Handler(context.getMainLooper());
    }

    @Override
    public void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == mainHandler.getLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }
}
