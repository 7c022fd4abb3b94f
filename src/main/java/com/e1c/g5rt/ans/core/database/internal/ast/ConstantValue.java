/*
 * Holds a constant's raw value together with its type name, as produced by
 * ExpressionNode.getConst. Equality and hashing use both parts.
 */
package com.e1c.g5rt.ans.core.database.internal.ast;

import java.util.Objects;

public class ConstantValue {

    private Object value;
    private String type;

    public ConstantValue(Object value, String type) {
        this.value = value;
        this.type = type;
    }

    public Object getValue() {
        return value;
    }

    public String getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ConstantValue that = (ConstantValue) o;
        // Objects.equals treats two null values, or two null types, as equal. The same value under
        // a different type name is not equal.
        return Objects.equals(value, that.value) && Objects.equals(type, that.type);
    }

    @Override
    public int hashCode() {

        return Objects.hash(value, type);
    }
}
