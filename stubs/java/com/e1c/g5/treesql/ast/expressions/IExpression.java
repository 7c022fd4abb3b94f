// Stand-in for the host query engine's expression node with its builder methods.
package com.e1c.g5.treesql.ast.expressions;

import com.e1c.g5.treesql.ast.IQueryNode;
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression;
import com.e1c.g5.treesql.ast.statements.SelectStatement;

import java.util.Collection;

public interface IExpression extends IQueryNode {
    default IExpression and(IExpression other) {
        return new LogicalExpression(this, "AND", other);
    }

    default IExpression or(IExpression other) {
        return new LogicalExpression(this, "OR", other);
    }

    /** A value that is not an expression becomes a constant; {@code eq(null)} renders IS NULL. */
    default CompareExpression eq(Object value) {
        return new CompareExpression(CompareOperator.EQ, this, valueOf(value));
    }

    default CompareExpression notEq(Object value) {
        return new CompareExpression(CompareOperator.NOT_EQ, this, valueOf(value));
    }

    default CompareExpression lt(Object value) {
        return new CompareExpression(CompareOperator.LT, this, valueOf(value));
    }

    default CompareExpression like(String pattern) {
        return new CompareExpression(CompareOperator.LIKE, this, valueOf(pattern));
    }

    default IExpression isNull() {
        return new IsNullExpression(this);
    }

    default IExpression inValues(Collection<?> values) {
        return new InExpression(this, values, null, false);
    }

    default IExpression in(SelectStatement query) {
        return new InExpression(this, null, query, false);
    }

    default IExpression notIn(SelectStatement query) {
        return new InExpression(this, null, query, true);
    }

    static IExpression valueOf(Object value) {
        return value instanceof IExpression ? (IExpression) value : new ConstantExpression(value);
    }
}
