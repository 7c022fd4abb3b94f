/*
 * Names of the four table parameters. Each constant's string equals its constant name; Jackson
 * writes it via toString, and matches compares against it, returning false for null.
 */
package com.e1c.g5rt.ans.core.database.meta;

import com.fasterxml.jackson.annotation.JsonValue;

public enum ParameterName {
    periodicity("periodicity"),
    beginOfPeriod("beginOfPeriod"),
    endOfPeriod("endOfPeriod"),
    complementMethod("complementMethod");

    private final String type;
    ParameterName (String type) {
        this.type = type;
    }

    public boolean matches(String type) {
        return this.type.equals(type);
    }

    @Override
    @JsonValue
    public String toString() {
        return type;
    }
}
