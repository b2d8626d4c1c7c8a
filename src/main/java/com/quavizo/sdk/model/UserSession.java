/*
 * Eagerly created singleton that keeps a username and token, each set through its own setter.
 */
package com.quavizo.sdk.model;

public class UserSession {
    private static final UserSession instance = new UserSession();

    private String username;
    private String token;

    public static UserSession getInstance() {
        return instance;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
