// Stand-in for the host query engine's IS NULL node.
package com.e1c.g5.treesql.ast.expressions;

import com.e1c.g5.treesql.ast.IQueryNode;

import java.util.List;

public class IsNullExpression implements IExpression {
    private final IExpression operand;

    public IsNullExpression(IExpression operand) {
        this.operand = operand;
    }

    @Override
    public List<IQueryNode> children() {
        return List.of(operand);
    }

    @Override
    public void toSql(StringBuilder sql, List<Object> params) {
        sql.append('(');
        operand.toSql(sql, params);
        sql.append(" IS NULL)");
    }
}
