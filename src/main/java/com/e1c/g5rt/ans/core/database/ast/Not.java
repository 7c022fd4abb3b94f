package com.e1c.g5rt.ans.core.database.ast;

/**
 * Unary minus: -operand.
 */
public final class Not implements Expression {

    private final Expression operand;

    public Not(Expression operand) {
        this.operand = operand;
    }

    public Expression getOperand() {
        return operand;
    }

    @Override
    public <T, TExpression extends T, TSelectListItem extends T,
            TFromListItem extends T, TStatement extends T>
    TExpression accept(AstVisitor<T, TExpression, TSelectListItem, TFromListItem, TStatement> visitor) {
        return visitor.visitNegate(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return operand.equals(((Not) o).operand);
    }

    @Override
    public int hashCode() {
        return operand.hashCode();
    }
}
