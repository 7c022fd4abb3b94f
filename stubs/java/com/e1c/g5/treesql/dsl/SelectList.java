// Stand-in for the host query engine's SELECT list builder.
package com.e1c.g5.treesql.dsl;

import com.e1c.g5.treesql.ast.expressions.IExpression;

import java.util.Arrays;
import java.util.List;

public final class SelectList {
    final boolean distinct;
    final List<IExpression> items;

    private SelectList(boolean distinct, IExpression[] items) {
        this.distinct = distinct;
        this.items = Arrays.asList(items);
    }

    public static SelectList select(IExpression... items) {
        return new SelectList(false, items);
    }

    public static SelectList selectDistinct(IExpression... items) {
        return new SelectList(true, items);
    }
}
