/*
 * Holds the handler methods of the authentication state machine, which drives an Authenticator and
 * reports results through a Callback. An Authenticate signal carries username and password; the
 * handler either fails at once or calls the authenticator, whose asynchronous answer is turned
 * into an AuthSuccess or AuthFailure signal sent back to this machine. Status changes to
 * AUTHORIZED or UNAUTHORIZED and error reports reach the callback from the state and transition
 * handlers.
 */
package com.alrora.evityfields.authentication;

import com.jayway.annostatemachine.SignalPayload;
import com.alrora.evityfields.utils.SelfSendingStateMachine;

public class AuthenticationStateMachine extends SelfSendingStateMachine {
    private static final String TAG = AuthenticationStateMachine.class.getSimpleName();

    private final Authenticator authenticator;
    private final AuthenticationStateMachine.Callback callback;

    public static final String KEY_USERNAME = "username";
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_ACCESS_TOKEN = "accessToken";

    public AuthenticationStateMachine(Authenticator authenticator, Callback callback) {
        this.authenticator = authenticator;
        this.callback = callback;
    }

    protected void onLoggedOut() {
        callback.onAuthenticationStatusUpdated(AuthenticationStatus.UNAUTHORIZED);
    }

    protected void onLoggedIn() {
        callback.onAuthenticationStatusUpdated(AuthenticationStatus.AUTHORIZED);
    }

    protected boolean startAuthentication(SignalPayload<Signal> payload) {
        String username = payload.getString(KEY_USERNAME, "");
        String password = payload.getString(KEY_PASSWORD, "");

        // Missing keys read as empty strings, so absent or empty credentials fail at once through
        // a self-sent AuthFailure and the authenticator is never called.
        if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
            sendToSelf(Signal.AuthFailure);
            return true;
        }

        authenticator.authenticate(username, password, new Authenticator.Listener() {
            @Override
            public void onAuthenticationSuccess(String accessToken) {
                // authentication null is not a success
                if (accessToken == null || accessToken.isEmpty()) {
                    sendToSelf(Signal.AuthFailure);
                } else {
                    // The token is handed over before AuthSuccess is sent, so by the time the
                    // status becomes AUTHORIZED the callback already holds a token and
                    // isAuthenticated can be true.
                    callback.onNewAccessToken(accessToken);
                    sendToSelf(Signal.AuthSuccess);
                }
            }

            @Override
            public void onAuthenticationFailure(int responseCode, String message) {
                sendToSelf(Signal.AuthFailure);
            }
        });
        // The outcome is reported later through the self-sent signals, not through this return
        // value.
        return true;
    }

    protected boolean goToLoggedOutOnFailedAuth(SignalPayload<Signal> payload) {
        // Only failed authentications reach the callback's error path; AuthenticationManager
        // forwards it to its listeners.
        callback.onAuthenticationError();
        return true;
    }

    protected void logOut() {
        callback.onAuthenticationStatusUpdated(AuthenticationStatus.UNAUTHORIZED);
    }

    protected boolean goToLoggedInOnSuccessfullAuth(SignalPayload<Signal> payload) {
        return true;
    }

    protected boolean goToLoggedOutAtStart(SignalPayload payload) {
        return true;
    }

    public interface Callback {
        void onAuthenticationStatusUpdated(AuthenticationStatus status);

        void onAuthenticationError();

        void onNewAccessToken(String accessToken);
    }

    public enum Signal {
        AuthSuccess,
        AuthFailure,
        Authenticate,
        LogOut
    }

    public enum State {
        Init,
        LoggedOut,
        LoggedIn,
        Authenticating
    }
}
