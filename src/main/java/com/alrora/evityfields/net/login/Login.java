/*
 * Login request that sends username and password through the dispatcher and hands the
 * LoginResponse back unchanged.
 */
package com.alrora.evityfields.net.login;

import com.alrora.evityfields.net.NetRequest;
import com.alrora.evityfields.net.backend.BackendRequestDispatcher;

import java.io.IOException;

public class Login extends NetRequest<LoginResponse, LoginResponse> {
    private final String username;
    private final String password;

    public Login(BackendRequestDispatcher backendRequestDispatcher, String username, String password) {
        // Uses an identity converter and no authentication manager, and sendRequest never calls
        // getAuthorization.
        super(data -> data, null, backendRequestDispatcher);
        this.username = username;
        this.password = password;
    }

    @Override
    protected Result<LoginResponse> sendRequest(BackendRequestDispatcher requestDispatcher) throws IOException {
        return requestDispatcher.login(username, password);
    }
}
