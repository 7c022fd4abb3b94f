package com.e1c.g5rt.ans.core.database.ast;

import java.util.Objects;

/**
 * Column reference qualified by an owner, visited through visitTableReference and compared by
 * value.
 */
public final class ColumnReference implements Expression {

    private final RawSql owner;
    private final String name;

    public ColumnReference(RawSql owner, String name) {
        this.owner = owner;
        this.name = name;
    }

    public RawSql getOwner() {
        return owner;
    }

    public String getName() {
        return name;
    }

    @Override
    public <T, TExpression extends T, TSelectListItem extends T,
            TFromListItem extends T, TStatement extends T>
    TExpression accept(AstVisitor<T, TExpression, TSelectListItem, TFromListItem, TStatement> visitor) {
        return visitor.visitTableReference(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ColumnReference that = (ColumnReference) o;
        // The owner is compared with Objects.equals, so it may be null here; the name is
        // dereferenced and must be non-null.
        return Objects.equals(owner, that.owner)
                && name.equals(that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(owner, name);
    }

    /**
     * Joins the owner's text and the name with a dot, so owner text t and name id give t.id; this
     * needs a non-null owner.
     */
    @Override
    public String toString() {
        return owner.toString() + "." + name;
    }
}
