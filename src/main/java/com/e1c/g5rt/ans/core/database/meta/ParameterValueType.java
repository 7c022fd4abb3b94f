/*
 * Value kinds a table parameter can take. Jackson writes the short string ("enum" or "date")
 * rather than the constant name, and matches compares against it.
 */
package com.e1c.g5rt.ans.core.database.meta;

import com.fasterxml.jackson.annotation.JsonValue;

public enum ParameterValueType {
    enumType("enum"),
    dateType("date");
    ;

    private final String type;
    ParameterValueType (String type) {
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
