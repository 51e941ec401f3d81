/*
 * Login result; accessToken is what the authenticator passes on.
 */
package com.alrora.evityfields.net.login;

import java.io.Serializable;

public class LoginResponse implements Serializable {
    public String accessToken;
}
