/*
 * Immutable member-access node: a qualifier expression and the name of the field read from it,
 * compared by value. Its constructor is package-private and Expressions2 has no factory for it, so
 * it is built from inside the package.
 */
package com.e1c.g5rt.ans.core.database.ast;

import java.util.Objects;

/**
 * Member access: qualifier.fieldName.
 */
public final class FieldAccess implements Expression {

    private final Expression qualifier;
    private final String fieldName;

    FieldAccess(Expression qualifier, String fieldName) {
        this.qualifier = qualifier;
        this.fieldName = fieldName;
    }

    public Expression getQualifier() {
        return qualifier;
    }

    public String getFieldName() {
        return fieldName;
    }

    @Override
    public <T, TExpression extends T, TSelectListItem extends T,
            TFromListItem extends T, TStatement extends T>
    TExpression accept(AstVisitor<T, TExpression, TSelectListItem, TFromListItem, TStatement> visitor) {
        return visitor.visitMemberAccess(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FieldAccess that = (FieldAccess) o;
        // Field names compare case-sensitively through String.equals; both parts must be non-null.
        return qualifier.equals(that.qualifier) && fieldName.equals(that.fieldName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(qualifier, fieldName);
    }
}
