/*
 * Immutable select-list node pairing an expression with an alias that may be null; it is built
 * inside the package and compared by value.
 */
package com.e1c.g5rt.ans.core.database.ast;

import com.e1c.annotations.Nullable;

import java.util.Objects;

/**
 * Select list item: an expression with an optional alias.
 */
public final class AliasedExpression implements SelectItem {

    private final Expression expression;
    private final String alias;

    AliasedExpression(Expression expression, @Nullable String alias) {
        this.expression = expression;
        this.alias = alias;
    }

    public Expression getExpression() {
        return expression;
    }

    public @Nullable String getAlias() {
        return alias;
    }

    @Override
    public <T, TExpression extends T, TSelectListItem extends T,
            TFromListItem extends T, TStatement extends T>
    TSelectListItem accept(AstVisitor<T, TExpression, TSelectListItem, TFromListItem, TStatement> visitor) {
        // Double dispatch: the visitor's handler for this node decides the result, which is typed
        // as a select-list item.
        return visitor.visitSourceAlias(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AliasedExpression that = (AliasedExpression) o;
        // The alias goes through Objects.equals because it may be null; the expression must be
        // non-null, or this call throws.
        return expression.equals(that.expression) && Objects.equals(alias, that.alias);
    }

    @Override
    public int hashCode() {
        return Objects.hash(expression, alias);
    }
}
