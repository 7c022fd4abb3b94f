/*
 * Names the exception kinds; each value carries the text that toString returns.
 */
package com.e1c.g5rt.ans.core.runtime.http;

public enum ExceptionType {

    OBJECT_CHANGE_EXCEPTION("ObjectChangeException"),
    OBJECT_VALIDATION_EXCEPTION("ObjectValidationException");

    private final String type;

    ExceptionType(String type) {
        this.type = type;
    }

    /**
     * Returns the stored name, so OBJECT_CHANGE_EXCEPTION prints as ObjectChangeException.
     */
    @Override
    public String toString() {
        return type;
    }

}
