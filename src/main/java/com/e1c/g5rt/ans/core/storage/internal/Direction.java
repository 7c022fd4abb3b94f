/*
 * Direction with a fixed int code: FORWARD is 0, REVERSE is 1. fromValue returns null for any
 * other code.
 */
package com.e1c.g5rt.ans.core.storage.internal;

public enum Direction {
    FORWARD(0),
    REVERSE(1);

    private final int value;

    Direction(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static Direction fromValue(int value) {
        switch (value) {
            case 0: return FORWARD;
            case 1: return REVERSE;
            default: return null;
        }
    }
}
