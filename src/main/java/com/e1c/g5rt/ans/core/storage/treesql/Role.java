/*
 * Two roles whose toString returns the same text as the constant name.
 */
package com.e1c.g5rt.ans.core.storage.treesql;

public enum Role {
    USER("USER"), ADMIN("ADMIN");

    private final String role;

    Role(String role) {
        this.role = role;
    }

    @Override
    public String toString() {
        return role;
    }
}
