package com.e1c.g5rt.ans.core.database.ast;

import com.e1c.annotations.Nullable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Objects;
import java.util.Set;

/**
 * A named table (or virtual table with arguments) used as a FROM source, with an optional alias.
 */
public final class Table2 implements FromItem {

    private final String name;
    private final ImmutableList<Expression> arguments;
    private final RawSql alias;

    Table2(String name, ImmutableList<Expression> arguments, @Nullable RawSql alias) {
        this.name = name;
        this.arguments = arguments;
        this.alias = alias;
    }

    public String getName() {
        return name;
    }

    public ImmutableList<Expression> getArguments() {
        return arguments;
    }

    public @Nullable RawSql getAlias() {
        return alias;
    }

    /**
     * A table exposes its own full name.
     */
    @Override
    public Set<String> outputColumns() {
        return ImmutableSet.of(name);
    }

    @Override
    public <T, TExpression extends T, TSelectListItem extends T,
            TFromListItem extends T, TStatement extends T>
    TFromListItem accept(AstVisitor<T, TExpression, TSelectListItem, TFromListItem, TStatement> visitor) {
        return visitor.visitTableSource(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Table2 that = (Table2) o;
        return name.equals(that.name) && arguments.equals(that.arguments) && Objects.equals(alias, that.alias);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, arguments, alias);
    }
}
