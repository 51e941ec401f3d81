package com.jayway.annostatemachine.dispatchers;

import com.jayway.annostatemachine.DispatchCallback;
import com.jayway.annostatemachine.SignalDispatcher;
import com.jayway.annostatemachine.SignalPayload;
import com.jayway.annostatemachine.utils.StateMachineLogger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Stand-in for the library's queueing dispatcher (com.jayway.annostatemachine.dispatchers): one
 * background thread runs what is dispatched to it, in order, until shutDown.
 */
public class BackgroundQueueDispatcher extends SignalDispatcher {
    private static final String TAG = BackgroundQueueDispatcher.class.getSimpleName();

    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, TAG);
        // A machine that is never shut down must not keep the process alive.
        thread.setDaemon(true);
        return thread;
    });

    @Override
    public void dispatch(Enum signal, SignalPayload payload, DispatchCallback dispatchCallback, StateMachineLogger logger) {
        if (dispatchCallback == null) {
            logger.e(TAG, "Ignoring signal dispatch, callback is null");
            return;
        }
        runOnDispatchThread(() -> dispatchCallback.dispatchBlocking(signal, payload), logger);
    }

    @Override
    public void runOnDispatchThread(Runnable runnable, StateMachineLogger logger) {
        try {
            executor.execute(runnable);
        } catch (RejectedExecutionException e) {
            logger.e(TAG, "Dispatcher is shut down", e);
        }
    }

    @Override
    public void shutDown() {
        executor.shutdown();
    }
}
