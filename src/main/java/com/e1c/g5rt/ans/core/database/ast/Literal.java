package com.e1c.g5rt.ans.core.database.ast;

import com.e1c.annotations.Nullable;

import java.util.Objects;

/**
 * Constant value written into the query text as is.
 */
public final class Literal implements Expression {

    private final Object value;

    Literal(@Nullable Object value) {
        this.value = value;
    }

    public @Nullable Object getValue() {
        return value;
    }

    @Override
    public <T, TExpression extends T, TSelectListItem extends T,
            TFromListItem extends T, TStatement extends T>
    TExpression accept(AstVisitor<T, TExpression, TSelectListItem, TFromListItem, TStatement> visitor) {
        return visitor.visitConstant(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(value, ((Literal) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
