/*
 * Username and password body serialized for the login call.
 */
package com.alrora.evityfields.net.login;

import java.io.Serializable;

public class LoginCredentials implements Serializable {
    public String username;
    public String password;
}
