/*
 * Authenticates through the backend's callback-based login and translates the response into the
 * Authenticator listener callbacks. init must be called with a Backend before authenticate,
 * because authenticate uses that field without a check.
 */
package com.alrora.evityfields.net.login;

import com.alrora.evityfields.authentication.Authenticator;
import com.alrora.evityfields.net.NetResponse;
import com.alrora.evityfields.net.backend.Backend;
import com.alrora.evityfields.net.backend.BackendResponseCallback;

public class BackendAuthenticator extends Authenticator {
    private Backend backend;
    private BackendResponseCallback<NetResponse<LoginResponse>> authenticationCallback;

    public void init(Backend backend) {
        this.backend = backend;
    }

    @Override
    public void authenticate(String username, String password, Listener listener) {
        final LoginCredentials loginCredentials = new LoginCredentials();
        loginCredentials.username = username;
        loginCredentials.password = password;
        // Success needs both a successful response and a non-empty access token. A successful
        // response with a missing or empty token is reported as a failure with code -1. The
        // callback clears its own field after reporting once.
        authenticationCallback = response -> {
            LoginResponse loginResponse = response.getData();
            if (response.isSuccessful() && loginResponse != null) {
                String authToken = loginResponse.accessToken;
                if (authToken != null && !authToken.isEmpty()) {
                    listener.onAuthenticationSuccess(authToken);
                } else {
                    listener.onAuthenticationFailure(-1, "No authentication response on successful message");
                }
            } else {
                listener.onAuthenticationFailure(response.getError().getResponseCode(), response.getError().getType().toString());
            }
            authenticationCallback = null;
        };
        backend.login(username, password, authenticationCallback);
    }
}
