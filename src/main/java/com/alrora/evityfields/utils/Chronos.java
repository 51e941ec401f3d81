/*
 * Abstracts elapsed-time reads so a clock other than the system one can be supplied.
 */
package com.alrora.evityfields.utils;

public interface Chronos {
    long elapsedRealtime();
}
