// Stand-in for the host query engine's IN / NOT IN node (value list or subquery).
package com.e1c.g5.treesql.ast.expressions;

import com.e1c.g5.treesql.ast.IQueryNode;
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression;
import com.e1c.g5.treesql.ast.statements.SelectStatement;

import java.util.Collection;
import java.util.List;

public class InExpression implements IExpression {
    private final IExpression operand;
    private final Collection<?> values;
    private final SelectStatement query;
    private final boolean negated;

    public InExpression(IExpression operand, Collection<?> values, SelectStatement query, boolean negated) {
        this.operand = operand;
        this.values = values;
        this.query = query;
        this.negated = negated;
    }

    @Override
    public List<IQueryNode> children() {
        return query == null ? List.of(operand) : List.of(operand, query);
    }

    @Override
    public void toSql(StringBuilder sql, List<Object> params) {
        if (query == null && values.isEmpty()) {
            // Nothing is IN an empty list.
            sql.append(negated ? "TRUE" : "FALSE");
            return;
        }
        sql.append('(');
        operand.toSql(sql, params);
        sql.append(negated ? " NOT IN (" : " IN (");
        if (query != null) {
            query.toSql(sql, params);
        } else {
            IQueryNode.list(sql, values, value -> new ConstantExpression(value).toSql(sql, params));
        }
        sql.append("))");
    }
}
