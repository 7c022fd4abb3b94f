/*
 * Maps four JSON strings to constants in both directions: toString supplies the text that is
 * written, and fromString resolves text back by exact, case-sensitive match, throwing
 * NoSuchElementException when nothing matches, null included.
 */
package com.e1c.g5rt.ans.core.settings.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Arrays;

public enum AuthType {
    AUTO("auto"),
    PREFER_USE_COPIES("preferUseCopies"),
    USE_COPIES_ONLY("useCopiesOnly"),
    DONT_USE_COPIES("dontUseCopies");

    private final String value;

    AuthType(String value) {
        this.value = value;
    }

    @JsonValue
    @Override
    public String toString() {
        return value;
    }

    @JsonCreator
    public static AuthType fromString(String val) {
        return Arrays.stream(values())
                .filter(t -> t.toString().equals(val))
                .findFirst()
                .orElseThrow();
    }
}
