/*
 * Enum of the two language codes, written to JSON as the bare code; matches compares text to the
 * code exactly. The index constants are separate from enum ordinals.
 */
package com.e1c.g5rt.ans.core.database.internal.adapters.platform;

import com.fasterxml.jackson.annotation.JsonValue;

public enum Locale2 {

    RU("ru"),
    EN("en");

    private final String locale;

    public static final int ENGLISH_INDEX = 0;
    public static final int RUSSIAN_INDEX = 1;

    private Locale2(String locale) {
        this.locale = locale;
    }

    public boolean matches(String text) {
        return locale.equals(text);
    }

    @Override
    @JsonValue
    public String toString() {
        return locale;
    }

}
