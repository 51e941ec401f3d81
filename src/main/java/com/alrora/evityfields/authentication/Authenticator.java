package com.alrora.evityfields.authentication;

public abstract class Authenticator {
    /**
     * The listener may be called on another thread; DummyAuthenticator calls it from a new one.
     */
    public abstract void authenticate(String username, String password, Listener listener);

    public interface Listener {
        /**
         * The response code used when no backend response code is available.
         */
        int NO_RESPONSE_CODE = -1;

        void onAuthenticationSuccess(String accessToken);

        void onAuthenticationFailure(int responseCode, String message);
    }
}
