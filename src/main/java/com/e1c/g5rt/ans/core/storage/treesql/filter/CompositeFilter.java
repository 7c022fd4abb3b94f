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
        // Each filter builds on the source returned by the previous one, so joins pile up and
        // later filters can reuse earlier ones.
        for (Filter filter : filters) {
            if(res == null) {
                res = filter.build(rowsSource, counter, mainObjectHolder);
            } else {
                IExpression expr0 = res.getExpression();
                FilterResult filterResult1 = filter.build(res.getSource(), counter, mainObjectHolder);
                IExpression expr1 = filterResult1.getExpression();
                // The newest expression goes on the left: for filters A, B, C the result is C op
                // (B op A).
                res = new FilterResult(filterResult1.getSource(), combine(expr1, expr0));
            }
        }

        // With no child filters, the source comes back unchanged with a null expression.
        if (res == null) {
            res = new FilterResult(rowsSource, null);
        }
        return res;
    }

    /**
     * Any operator other than or is treated as and.
     */
    private IExpression combine(IExpression expr1, IExpression expr2) {
        // A null expression selects all rows.
        if (expr1 == null || expr2 == null) {
            return this.operator == LogicalOperator.or ? null : (expr1 == null ? expr2 : expr1);
        }
        switch (this.operator) {
            case or:
                return expr1.or(expr2);
            case and:
            default:
                return expr1.and(expr2);
        }
    }
}
