/*
 * Immutable BETWEEN node holding the tested value and its two bounds; it is built through
 * Expressions2.between and compared by value.
 */
package com.e1c.g5rt.ans.core.database.ast;

import java.util.Objects;

/**
 * value BETWEEN lower AND upper.
 */
public final class Between implements Expression {

    private final Expression value;
    private final Expression lower;
    private final Expression upper;

    /**
     * Package-private, so outside code goes through Expressions2.between; the arguments are stored
     * in the order value, lower, upper.
     */
    Between(Expression value, Expression lower, Expression upper) {
        this.value = value;
        this.lower = lower;
        this.upper = upper;
    }

    public Expression getValue() {
        return value;
    }

    public Expression getLower() {
        return lower;
    }

    public Expression getUpper() {
        return upper;
    }

    @Override
    public <T, TExpression extends T, TSelectListItem extends T,
            TFromListItem extends T, TStatement extends T>
    TExpression accept(AstVisitor<T, TExpression, TSelectListItem, TFromListItem, TStatement> visitor) {
        return visitor.visitBetween(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Between that = (Between) o;
        // Bounds compare by position, so swapping lower and upper gives an unequal node; all three
        // parts must be non-null.
        return value.equals(that.value) && lower.equals(that.lower) && upper.equals(that.upper);
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, lower, upper);
    }
}
