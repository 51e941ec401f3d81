/*
 * Supplies Chronos time from SystemClock: milliseconds since boot, including time spent asleep.
 */
package com.alrora.evityfields.utils;

import android.os.SystemClock;

public class AndroidChronos implements Chronos {
    @Override
    public long elapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }
}
