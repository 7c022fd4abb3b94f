/*
 * Wraps a query so it can sit in a FROM list under an alias. Its column set comes straight from
 * the wrapped query, and visitors reach it through visitSubquery. Instances come from
 * Query.withAlias, because the constructor is package-private.
 */
package com.e1c.g5rt.ans.core.database.ast;

import java.util.Objects;
import java.util.Set;

public final class AliasedSubquery implements FromItem {

    private final Query source;
    private final RawSql alias;

    AliasedSubquery(Query source, RawSql alias) {
        this.source = source;
        this.alias = alias;
    }

    public Query getSource() {
        return source;
    }

    /**
     * Delegates to the source query, so the alias does not rename any output column.
     */
    @Override
    public Set<String> outputColumns() {
        return source.outputColumns();
    }

    public RawSql getAlias() {
        return alias;
    }

    /**
     * Two wrappers are equal when both source and alias are equal; both fields must be non-null,
     * since equals is called on them directly.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AliasedSubquery that = (AliasedSubquery) o;
        return source.equals(that.source)
                && alias.equals(that.alias);
    }

    @Override
    public int hashCode() {
        return Objects.hash(source, alias);
    }

    @Override
    public <T, TExpression extends T, TSelectListItem extends T,
            TFromListItem extends T, TStatement extends T> TFromListItem accept(
            AstVisitor<T, TExpression, TSelectListItem, TFromListItem, TStatement> visitor) {
        return visitor.visitSubquery(this);
    }
}
