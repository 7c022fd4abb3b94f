package com.e1c.g5rt.ans.core.auth.internal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Body of POST login: {"login", "password"}; other fields are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LoginRequest {
    /**
     * No setters: Jackson can still fill these private fields because each has a public getter. A
     * key missing from the body leaves its field null.
     */
    private String login;
    private String password;

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }
}
