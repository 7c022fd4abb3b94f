/*
 * Stateless select-list node for *; any instance equals any other.
 */
package com.e1c.g5rt.ans.core.database.ast;

/**
 * Select list item standing for every column: *.
 */
public final class AllColumns implements SelectItem {

    AllColumns() {
    }

    @Override
    public <T, TExpression extends T, TSelectListItem extends T,
            TFromListItem extends T, TStatement extends T>
    TSelectListItem accept(AstVisitor<T, TExpression, TSelectListItem, TFromListItem, TStatement> visitor) {
        return visitor.visitAllColumns(this);
    }

    @Override
    public boolean equals(Object o) {
        // Any two instances are equal because the node holds no state.
        return o instanceof AllColumns;
    }

    @Override
    public int hashCode() {
        // A per-class constant hash keeps the hash consistent with equals.
        return AllColumns.class.hashCode();
    }
}
