package com.alrora.evityfields.utils;

import com.jayway.annostatemachine.SignalPayload;
import com.alrora.evityfields.logging.Logger;

public class SafePayloadGet {

    private static final String TAG = SafePayloadGet.class.getSimpleName();

    /**
     * Gets a value from the signal payload.
     * This method handles exceptions and always returns null on failure instead.
     */
    public static <T,SignalType extends Enum> T get(SignalPayload<SignalType> payload, String key) {
        T result = null;
        try {
            result = (T) payload.getObject(key, null);
        } catch (Throwable t) {
            Logger.e(TAG, "Couldn't get value for '" + key + "'", t);
        }

        return result;
    }
}
