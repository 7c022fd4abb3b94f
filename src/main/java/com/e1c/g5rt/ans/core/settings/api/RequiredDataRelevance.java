/*
 * Relevance levels carried as JSON strings: toString gives the text that is written, and
 * fromString matches text exactly and otherwise throws NoSuchElementException.
 * DatabaseCopiesSettings.toSendToPlatform turns AUTO into ANY.
 */
package com.e1c.g5rt.ans.core.settings.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Arrays;

public enum RequiredDataRelevance {
    AUTO("auto"),
    RELEVANT("relevant"),
    ANY("any");

    private final String value;

    RequiredDataRelevance(String value) {
        this.value = value;
    }

    @JsonValue
    @Override
    public String toString() {
        return value;
    }

    @JsonCreator
    public static RequiredDataRelevance fromString(String val) {
        return Arrays.stream(values())
                .filter(t -> t.toString().equals(val))
                .findFirst()
                .orElseThrow();
    }
}
