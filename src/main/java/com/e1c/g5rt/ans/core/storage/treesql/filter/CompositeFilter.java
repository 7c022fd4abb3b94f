/*
 * Combines several filters into one with a single logical operator. The filters are built in
 * iteration order, each on the rows source returned by the one before, so joins added earlier are
 * visible to later filters. Their expressions are folded together with the operator. An empty
 * collection yields the original source with a null expression.
 */
package com.e1c.g5rt.ans.core.storage.treesql.filter;

import com.e1c.g5.treesql.ast.expressions.IExpression;
import com.e1c.g5.treesql.dsl.ProtoRowsSource;
import com.e1c.g5.treesql.dsl.RowsSourcePlaceHolder;
import com.e1c.g5rt.ans.core.storage.internal.SequenceCounter;

import java.util.Collection;

public final class CompositeFilter implements Filter {
    private Collection<Filter> filters;
    private LogicalOperator operator;

    public CompositeFilter(Collection<Filter> filters, LogicalOperator operator) {
        this.filters = filters;
        this.operator = operator;
    }

    @Override
    public FilterResult build(ProtoRowsSource rowsSource,
                                     SequenceCounter counter,
                                     RowsSourcePlaceHolder mainObjectHolder) {
        FilterResult res = null;
        for (Filter filter : filters) {
            if(res == null) {
                res = filter.build(rowsSource, counter, mainObjectHolder);
            } else {
                IExpression previousExpr = res.getExpression();
                // Building on the previous result's source carries earlier joins forward; building
                // on rowsSource instead would lose them, since only the latest source is kept.
                FilterResult filterResult = filter.build(res.getSource(), counter, mainObjectHolder);
                IExpression newestExpr = filterResult.getExpression();
                // The newest expression is the left operand, so for filters a, b, c the result is
                // c op (b op a).
                res = new FilterResult(filterResult.getSource(), combine(newestExpr, previousExpr));
            }
        }

        // No filters at all: keep the source unchanged and restrict nothing.
        if (res == null) {
            res = new FilterResult(rowsSource, null);
        }
        return res;
    }

    private IExpression combine(IExpression left, IExpression right) {
        // A null expression selects all rows.
        if (left == null || right == null) {
            // With or, one null side makes the whole result null; with and, the non-null side is
            // kept, or null if both are null.
            return this.operator == LogicalOperator.or ? null : (left == null ? right : left);
        }
        switch (this.operator) {
            case or:
                return left.or(right);
            case and:
            default:
                return left.and(right);
        }
    }
}
