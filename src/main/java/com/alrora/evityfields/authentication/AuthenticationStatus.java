package com.alrora.evityfields.authentication;

/**
 * isAuthenticated also requires a token, so AUTHORIZED alone does not mean logged in.
 */
public enum AuthenticationStatus {
    UNKNOWN,        // the initial status before any authentication result
    AUTHORIZED,     // set when logged in
    UNAUTHORIZED    // set when logged out
}
