/*
 * Pairs an expression with a type name, and optionally with a precision and a nullability flag.
 * Equality and hash code use only the expression and the type, so two instances that differ only
 * in precision or nullability are equal. toString leaves those two values out as well.
 */
package com.e1c.g5rt.ans.core.database.internal;

import com.e1c.g5rt.ans.core.database.ast.Expression;

import java.util.Objects;

public final class ExpressionWithType {

    // for db types
    public static final String STRING_TYPE = "string";
    public static final String DATE_TYPE = "date";
    public static final String NUMBER_TYPE = "number";
    public static final String BOOLEAN_TYPE = "boolean";
    public static final String UUID_TYPE = "uuid";

    private final Expression expression;
    private final String type;
    private final Integer precision;
    private final Boolean nullable;

    public ExpressionWithType(Expression expression, String type) {
        // Leaves precision and nullable null, so hasPrecision returns false and getNullable
        // returns null.
        this(expression, type, null, null);
    }

    public ExpressionWithType(Expression expression, String type, Integer precision, Boolean nullable) {
        this.expression = expression;
        this.type = type;
        this.precision = precision;
        this.nullable = nullable;
    }

    public Expression getExpression() {
        return expression;
    }

    public String type() {
        return type;
    }

    /**
     * The result is boxed but never null, because it comes from a comparison.
     */
    public Boolean hasPrecision() {
        return precision != null;
    }

    public Integer getPrecision() {
        return precision;
    }

    public Boolean getNullable() {
        return nullable;
    }

    @Override
    public String toString() {
        return "ExpressionWithType{" + "expression='" + expression + '\'' + ", type='" + type + '\'' + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ExpressionWithType that = (ExpressionWithType) o;
        return expression.equals(that.expression) && type.equals(that.type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(expression, type);
    }
}
