/*
 * Signal dispatcher that runs everything synchronously on the thread that sends the signal, so a
 * send returns only after the handler has run.
 */
package com.jayway.annostatemachine.dispatchers;

import com.jayway.annostatemachine.DispatchCallback;
import com.jayway.annostatemachine.SignalDispatcher;
import com.jayway.annostatemachine.SignalPayload;
import com.jayway.annostatemachine.utils.StateMachineLogger;

public class CallingThreadDispatcher extends SignalDispatcher {
    private final static String TAG = CallingThreadDispatcher.class.getSimpleName();

    @Override
    public void dispatch(Enum signal, SignalPayload payload, DispatchCallback dispatchCallback, StateMachineLogger logger) {
        if (dispatchCallback != null) {
            dispatchCallback.dispatchBlocking(signal, payload);
        } else {
            // Without a callback the signal is dropped and only logged as an error.
            logger.e(TAG, "Ignoring signal dispatch, callback is null");
        }
    }

    @Override
    public void shutDown() {

    }

    @Override
    public void runOnDispatchThread(Runnable runnable, StateMachineLogger logger) {
        // Runs at once on the caller's thread, since there is no separate dispatch thread; that is
        // also why shutDown has nothing to stop.
        runnable.run();
    }
}
