// Stand-in for the host query engine's binary comparison node.
package com.e1c.g5.treesql.ast.expressions;

import com.e1c.g5.treesql.ast.IQueryNode;
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression;

import java.util.List;

public class CompareExpression implements IExpression {
    private final CompareOperator operator;
    private final IExpression first;
    private final IExpression second;

    public CompareExpression(CompareOperator operator, IExpression first, IExpression second) {
        this.operator = operator;
        this.first = first;
        this.second = second;
    }

    public CompareOperator getOperator() {
        return operator;
    }

    public IExpression getFirst() {
        return first;
    }

    public IExpression getSecond() {
        return second;
    }

    @Override
    public List<IQueryNode> children() {
        return List.of(first, second);
    }

    @Override
    public void toSql(StringBuilder sql, List<Object> params) {
        sql.append('(');
        first.toSql(sql, params);
        boolean nullConstant = second instanceof ConstantExpression && ((ConstantExpression) second).getValue() == null;
        if (nullConstant && operator == CompareOperator.EQ) {
            sql.append(" IS NULL");
        } else if (nullConstant && operator == CompareOperator.NOT_EQ) {
            sql.append(" IS NOT NULL");
        } else {
            sql.append(' ').append(operator.sql).append(' ');
            second.toSql(sql, params);
        }
        sql.append(')');
    }
}
