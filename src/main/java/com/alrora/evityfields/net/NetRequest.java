/*
 * Runs one backend request as a Callable and turns every outcome into a NetResponse. call fetches
 * the dispatcher, lets the subclass send the request through sendRequest, and then runs the body
 * through the converter on success or through getError on a non-2xx code. Transport, JSON and
 * conversion failures become typed NetErrors instead of exceptions. Other throwables are logged
 * and rethrown, so they reach the caller's Future.
 */
package com.alrora.evityfields.net;

import com.google.gson.JsonSyntaxException;
import com.alrora.evityfields.authentication.AuthenticationManager;
import com.alrora.evityfields.logging.Logger;
import com.alrora.evityfields.net.backend.BackendRequestDispatcher;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

public abstract class NetRequest<ParsedType, NetResultType> implements Callable<NetResponse<ParsedType>> {

    /**
     * Taken from the runtime class, so each log line names the concrete request subclass.
     */
    private final String TAG = getClass().getSimpleName();
    private final Converter<NetResultType, ParsedType> converter;
    private final AuthenticationManager authenticationManager;
    /**
     * The request holds the dispatcher weakly, so a queued request does not keep it alive.
     */
    private final WeakReference<BackendRequestDispatcher> dispatcherRef;

    protected NetRequest(Converter<NetResultType, ParsedType> responseConverter, AuthenticationManager authenticationManager, BackendRequestDispatcher dispatcher) {
        this.converter = responseConverter;
        this.authenticationManager = authenticationManager;
        this.dispatcherRef = new WeakReference<BackendRequestDispatcher>(dispatcher);
    }

    @Override
    public NetResponse<ParsedType> call() throws Exception {
        try {
            BackendRequestDispatcher dispatcher = dispatcherRef.get();
            // Once the dispatcher has been collected, the request is not sent at all and reports
            // an internal client error.
            if(dispatcher == null) {
                Logger.e(TAG, "Not executing request, the dispatcher has been garbage collected");
                return new NetResponse<ParsedType>(null, NetError.internalClientError());
            }
            Result<NetResultType> response;
            try {
                Logger.d(TAG, "Sending request...");
                response = sendRequest(dispatcher);
            } catch (IOException e) {
                Logger.e(TAG, "IOException when sending request ", e);
                return new NetResponse<ParsedType>(null, NetError.networkError());
            } catch (JsonSyntaxException e) {
                Logger.e(TAG, "Bad data ", e);
                return new NetResponse<ParsedType>(null, NetError.parseError(0));
            }
            if(response == null) {
                Logger.e(TAG, "Null response when sending request returning internal client error");
                return new NetResponse<ParsedType>(null, NetError.internalClientError());
            }
            // Example: code 404 fails isSuccess, and the default getError returns
            // NetError.generic(404) with null data.
            if(!response.isSuccess()) {
                Logger.e(TAG, "Request was not successful - response code: " + response.responseCode);
                return new NetResponse<ParsedType>(null, getError(response.getNetResult(), response.responseCode));
            }
            ParsedType responseData = null;
            NetError error = null;
            try {
                Logger.d(TAG, "Parsing response...");
                responseData = converter.convert(response.getNetResult());
                Logger.d(TAG, "Finished parsing response");
            } catch(IllegalArgumentException e) {
                Logger.e(TAG, "Couldn't parse response", e);
                error = NetError.parseError(response.responseCode);
            }

            return new NetResponse(responseData, error);
        } catch (Throwable e) {
            Logger.e(TAG, "Unhandled throwable", e);
            throw e;
        }
    }

    /**
     * Performs the actual call on the dispatcher. It may return null, which call reports as an
     * internal client error.
     */
    protected abstract Result<NetResultType> sendRequest(BackendRequestDispatcher backendRequestDispatcher) throws IOException;

    public static class Result<NetResultType> {

        private NetResultType body;
        private int responseCode;

        public Result(int responseCode, NetResultType netResultType) {
            this.body = netResultType;
            this.responseCode = responseCode;
        }

        NetResultType getNetResult() {
            return body;
        }

        /**
         * @return true if the response code belongs to the range 200 -> 299, false otherwise
         */
        public boolean isSuccess() {
            return responseCode >= 200 && responseCode < 300;
        }

    }

    /**
     * Subclasses may override this to map an error body or a specific code to another NetError
     * type.
     */
    protected NetError getError(NetResultType netResultType, int responseCode) {
        return NetError.generic(responseCode);
    }

    /**
     * Returns null when the request was built without an AuthenticationManager.
     */
    protected String getAuthorization() {
        return authenticationManager != null ? authenticationManager.getAuthorizationString() : null;
    }

}
