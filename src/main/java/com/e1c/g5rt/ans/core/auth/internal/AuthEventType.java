/*
 * Kinds of authentication events. toString gives each constant's lowercase text, such as
 * "login_failed", while name() still gives "LOGIN_FAILED".
 */
package com.e1c.g5rt.ans.core.auth.internal;

public enum AuthEventType {
    LOGIN_SUCCESS("login_success"),
    LOGIN_FAILED("login_failed"),
    LOGOUT("logout"),
    GET_USER_SUCCESS("get_user_success"),
    GET_USER_FAILED("get_user_failed"),
    VRS_INIT_SUCCESS("vrs_init_success"),
    VRS_INIT_FAILED("vrs_init_failed"),
    VRS_SESSION_MISMATCH("vrs_session_mismatch");

    private final String value;

    AuthEventType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return this.value;
    }
}
