/*
 * Statement-level node: accept returns the statement result type, and the accessors expose the
 * input query, the column expressions and an optional order-by list. withOrderBy and withColumns
 * return a Query built with the given list. withAlias wraps this query in an AliasedSubquery so it
 * can be used as a FROM item.
 */
package com.e1c.g5rt.ans.core.database.ast;

import com.e1c.annotations.Nullable;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Set;

public interface Query extends AstNode {

    @Override
    <T, TExpression extends T, TSelectListItem extends T,
            TFromListItem extends T, TStatement extends T>
    TStatement accept(AstVisitor<T, TExpression, TSelectListItem, TFromListItem, TStatement> visitor);

    default AliasedSubquery withAlias(RawSql alias) {
        return new AliasedSubquery(this, alias);
    }

    Query getInput();

    ImmutableList<Expression> getColumns();

    /**
     * Annotated nullable, so callers must check for null before iterating.
     */
    @Nullable
    ImmutableList<OrderByItem> getOrderBy();

    Set<String> outputColumns();

    Query withOrderBy(List<OrderByItem> orderBy);

    Query withColumns(List<Expression> columns);

    /**
     * Each direction carries a fixed text that getValue returns.
     */
    enum SortDirection {
        ASC("ВОЗР"), DESC("УБЫВ");

        private final String value;

        SortDirection(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Pairs one sort expression with its direction; it defines no equals or hashCode, so two items
     * compare by identity.
     */
    final class OrderByItem {

        private final Expression expression;
        private final SortDirection direction;

        public OrderByItem(Expression expression, SortDirection direction) {
            this.expression = expression;
            this.direction = direction;
        }

        public Expression getExpression() {
            return expression;
        }

        public SortDirection getDirection() {
            return direction;
        }
    }
}
