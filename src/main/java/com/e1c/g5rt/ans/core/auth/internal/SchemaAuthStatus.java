/*
 * Schema authentication status, with one constant that carries its own name as text.
 */
package com.e1c.g5rt.ans.core.auth.internal;

public enum SchemaAuthStatus {
    NOT_AUTHENTICATED_TO_SCHEMA ("NOT_AUTHENTICATED_TO_SCHEMA");
    private String value;

    SchemaAuthStatus(String value) {
        this.value = value;
    }
}
