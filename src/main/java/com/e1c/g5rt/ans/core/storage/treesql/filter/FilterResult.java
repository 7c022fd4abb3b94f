/*
 * Pair returned by each Filter build: the rows source, possibly extended with joins, and the
 * condition to apply; a null expression means no restriction.
 */
package com.e1c.g5rt.ans.core.storage.treesql.filter;

import com.e1c.g5.treesql.ast.expressions.IExpression;
import com.e1c.g5.treesql.dsl.ProtoRowsSource;

public class FilterResult {
    private ProtoRowsSource source;
    private IExpression expression;

    public FilterResult(ProtoRowsSource source, IExpression expression) {
        this.source = source;
        this.expression = expression;
    }

    public ProtoRowsSource getSource() {
        return source;
    }

    public IExpression getExpression() {
        return expression;
    }
}
