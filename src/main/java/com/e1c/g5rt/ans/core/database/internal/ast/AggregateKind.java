/*
 * Enum with one constant that stores its own name as a string value.
 */
package com.e1c.g5rt.ans.core.database.internal.ast;

public enum AggregateKind {
    AGGREGATE("AGGREGATE");

    String value;

    AggregateKind(String name) {
        this.value = name;
    }
}
