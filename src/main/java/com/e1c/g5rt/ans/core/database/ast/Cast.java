package com.e1c.g5rt.ans.core.database.ast;

import com.e1c.annotations.Nullable;

import java.util.Objects;

/**
 * Conversion of a value to a type: the type name with optional type arguments, e.g. a number type
 * with "length, scale".
 */
public final class Cast implements Expression {

    /**
     * Total digits used for number type arguments.
     */
    private static final int DECIMAL_LENGTH = 31;

    /**
     * Number type arguments for a value that keeps a fractional part.
     */
    public static final String DEFAULT_TYPE = decimalType(10);

    /**
     * For example, decimalType(2) gives "31, 2".
     */
    public static String decimalType(int scale) {
        return decimalTypeOf(Integer.toString(scale));
    }

    /**
     * Takes the scale as text, so it need not be a number literal; it is written after "31, " as
     * given.
     */
    public static String decimalTypeOf(String scale) {
        return DECIMAL_LENGTH + ", " + scale;
    }

    private final Expression expression;
    private final String type;
    private final String typeArgs;

    /**
     * typeArgs may be null for a type with no arguments. Expression and type are assumed non-null
     * by equals.
     */
    Cast(Expression expression, String type, @Nullable String typeArgs) {
        this.expression = expression;
        this.type = type;
        this.typeArgs = typeArgs;
    }

    public Expression getExpression() {
        return expression;
    }

    public String getType() {
        return type;
    }

    public @Nullable String getTypeArgs() {
        return typeArgs;
    }

    @Override
    public <T, TExpression extends T, TSelectListItem extends T,
            TFromListItem extends T, TStatement extends T>
    TExpression accept(AstVisitor<T, TExpression, TSelectListItem, TFromListItem, TStatement> visitor) {
        return visitor.visitConvert(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Cast that = (Cast) o;
        return expression.equals(that.expression) && type.equals(that.type) && Objects.equals(typeArgs, that.typeArgs);
    }

    @Override
    public int hashCode() {
        return Objects.hash(expression, type, typeArgs);
    }
}
