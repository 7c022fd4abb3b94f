// Stand-in for the host query engine's expression factory.
package com.e1c.g5.treesql.dsl;

import com.e1c.g5.treesql.ast.expressions.CountAllExpression;
import com.e1c.g5.treesql.ast.expressions.IExpression;
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression;

public final class Expressions {
    private Expressions() {
    }

    public static IExpression countAll() {
        return new CountAllExpression();
    }

    public static IExpression and(IExpression left, IExpression right) {
        return left.and(right);
    }

    public static ConstantExpression constant(Object value) {
        return new ConstantExpression(value);
    }
}
