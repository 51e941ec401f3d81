/*
 * An Authenticator that ignores the credentials and always reports the same outcome, success or
 * failure, chosen in the constructor.
 */
package com.alrora.evityfields.authentication;

public class DummyAuthenticator extends Authenticator {

    private final boolean shouldSucceed;

    public DummyAuthenticator(boolean shouldSucceed) {
        this.shouldSucceed = shouldSucceed;
    }

    @Override
    public void authenticate(String username, String password, final Listener listener) {
        // Answers from a new thread, so the listener runs off the caller's thread, as it would for
        // a network call.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (shouldSucceed) {
                    // The non-empty "token" passes the state machine's empty-token check.
                    listener.onAuthenticationSuccess("token");
                } else {
                    listener.onAuthenticationFailure(Listener.NO_RESPONSE_CODE, "failed on purpose");
                }
            }
        }).start();
    }
}
