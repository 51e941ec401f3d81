package com.alrora.evityfields.net.backend;

import com.alrora.evityfields.logging.Logger;
import com.alrora.evityfields.net.NetRequest;
import com.alrora.evityfields.net.NetResponse;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

/**
 * Runs one NetRequest and hands its NetResponse to a callback held through a WeakReference. If the
 * callback was supplied but has since been collected, the result is still returned to the Future,
 * and an error is logged with the stack captured at construction.
 */
class CallbackCallable<ResultType> implements Callable<NetResponse<ResultType>> {

    private static final String TAG = CallbackCallable.class.getSimpleName();

    private final NetRequest<ResultType, ?> request;
    private final WeakReference<BackendResponseCallback<NetResponse<ResultType>>> callbackRef;
    private final Exception exceptionAtConstructorCall;
    private final boolean receivedCallback;

    CallbackCallable(NetRequest<ResultType, ?> request,
                     BackendResponseCallback<NetResponse<ResultType>> callback) {
        this.request = request;
        // Recorded separately because a collected reference and a null argument both read as null
        // later; only the former is logged.
        this.receivedCallback = (callback != null);
        this.callbackRef = new WeakReference<BackendResponseCallback<NetResponse<ResultType>>>(callback);
        // Captures the submitting call site, so the log points to where the request was queued.
        this.exceptionAtConstructorCall = new Exception();
    }

    @Override
    public NetResponse<ResultType> call() throws Exception {
        // If the request throws, the callback is not called and the exception propagates to the
        // Future.
        NetResponse<ResultType> result = request.call();
        BackendResponseCallback<NetResponse<ResultType>> responseCallback = callbackRef.get();
        if (responseCallback != null) {
            responseCallback.onResult(result);
        } else if (receivedCallback) {
            Logger.e(TAG, "Not calling callback for request " + request
                    + ", it has been garbage collected. Keep a reference to the callback as long as it is needed. This class holds a weak reference in order not to leak memory", exceptionAtConstructorCall);
        }
        return result;
    }
}
