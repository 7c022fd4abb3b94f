/*
 * Immutable node that takes one DatePart of a date operand; Expressions2.extract builds it, and
 * nodes are compared by part and operand.
 */
package com.e1c.g5rt.ans.core.database.ast;

import java.util.Objects;

/**
 * Takes one part of a date value.
 */
public final class Extract implements Expression {

    private final DatePart part;
    private final Expression operand;

    Extract(DatePart part, Expression operand) {
        this.part = part;
        this.operand = operand;
    }

    public DatePart getPart() {
        return part;
    }

    public Expression getOperand() {
        return operand;
    }

    @Override
    public <T, TExpression extends T, TSelectListItem extends T,
            TFromListItem extends T, TStatement extends T>
    TExpression accept(AstVisitor<T, TExpression, TSelectListItem, TFromListItem, TStatement> visitor) {
        // Double dispatch: the visitor's handler for this node decides what an extract turns into.
        return visitor.visitTypeCast(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Extract that = (Extract) o;
        // The part compares by identity as an enum value, so YEAR and MONTH of the same operand
        // are different nodes.
        return part == that.part && operand.equals(that.operand);
    }

    @Override
    public int hashCode() {
        return Objects.hash(part, operand);
    }
}
