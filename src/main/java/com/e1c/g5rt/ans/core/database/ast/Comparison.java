/*
 * Binary comparison node holding one of six operators with left and right operands, immutable and
 * compared by value; Expressions2 has a factory for each operator.
 */
package com.e1c.g5rt.ans.core.database.ast;

import java.util.Objects;

public final class Comparison implements Expression {

    public enum Operator {
        LESS_OR_EQ, LESS, EQ, GREATER, GREATER_OR_EQ, NOT_EQ
    }

    private final Operator operator;
    private final Expression left;
    private final Expression right;

    public Comparison(Operator operator, Expression left, Expression right) {
        this.operator = operator;
        this.left = left;
        this.right = right;
    }

    public Operator getOperator() {
        return operator;
    }

    public Expression getLeft() {
        return left;
    }

    public Expression getRight() {
        return right;
    }

    @Override
    public <T, TExpression extends T, TSelectListItem extends T,
            TFromListItem extends T, TStatement extends T>
    TExpression accept(AstVisitor<T, TExpression, TSelectListItem, TFromListItem, TStatement> visitor) {
        // Double dispatch to the visitor, whose return is typed as an expression.
        return visitor.visitCompare(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Comparison that = (Comparison) o;
        // Operand order counts, so a<b and b>a are different nodes even though they mean the same
        // thing; both operands must be non-null.
        return operator == that.operator && left.equals(that.left) && right.equals(that.right);
    }

    @Override
    public int hashCode() {
        return Objects.hash(operator, left, right);
    }
}
