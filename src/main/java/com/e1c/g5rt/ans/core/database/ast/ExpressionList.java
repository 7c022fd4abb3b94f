/*
 * Immutable row node holding an ordered list of expressions; Expressions2.row copies the caller's
 * list into it, and nodes are compared by their items.
 */
package com.e1c.g5rt.ans.core.database.ast;

import com.google.common.collect.ImmutableList;

/**
 * Parenthesized list of expressions (a row): (a, b).
 */
public final class ExpressionList implements Expression {

    private final ImmutableList<Expression> items;

    ExpressionList(ImmutableList<Expression> items) {
        this.items = items;
    }

    public ImmutableList<Expression> getItems() {
        return items;
    }

    @Override
    public <T, TExpression extends T, TSelectListItem extends T,
            TFromListItem extends T, TStatement extends T>
    TExpression accept(AstVisitor<T, TExpression, TSelectListItem, TFromListItem, TStatement> visitor) {
        return visitor.visitParenthesized(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Item order counts, so (a, b) and (b, a) are unequal, while an empty row equals any other
        // empty row.
        return items.equals(((ExpressionList) o).items);
    }

    @Override
    public int hashCode() {
        return items.hashCode();
    }
}
