/*
 * Node for a call by name with an ordered argument list, visited through visitFunction and
 * compared by value.
 */
package com.e1c.g5rt.ans.core.database.ast;

import com.google.common.collect.ImmutableList;

import java.util.Objects;

public final class FunctionCall implements Expression {

    private final String name;
    private final ImmutableList<Expression> arguments;

    /**
     * Package-private, so instances are made inside this package; the list is stored as given and
     * is already immutable.
     */
    FunctionCall(String name, ImmutableList<Expression> arguments) {
        this.name = name;
        this.arguments = arguments;
    }

    public String getName() {
        return name;
    }

    public ImmutableList<Expression> getArguments() {
        return arguments;
    }

    @Override
    public <T, TExpression extends T, TSelectListItem extends T,
            TFromListItem extends T, TStatement extends T>
    TExpression accept(AstVisitor<T, TExpression, TSelectListItem, TFromListItem, TStatement> visitor) {
        return visitor.visitFunction(this);
    }

    /**
     * Two calls are equal when the names match and the arguments match in the same order, since
     * ImmutableList equality depends on order; hashCode uses the same two fields, so equal calls
     * hash alike.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FunctionCall that = (FunctionCall) o;
        return name.equals(that.name)
                && arguments.equals(that.arguments);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, arguments);
    }
}
