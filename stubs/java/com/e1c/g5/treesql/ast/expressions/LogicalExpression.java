// Stand-in for the host query engine's AND/OR node; it renders any infix operator ("left op right").
package com.e1c.g5.treesql.ast.expressions;

import com.e1c.g5.treesql.ast.IQueryNode;

import java.util.List;

public class LogicalExpression implements IExpression {
    private final IExpression left;
    private final String operator;
    private final IExpression right;

    public LogicalExpression(IExpression left, String operator, IExpression right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    @Override
    public List<IQueryNode> children() {
        return List.of(left, right);
    }

    @Override
    public void toSql(StringBuilder sql, List<Object> params) {
        sql.append('(');
        left.toSql(sql, params);
        sql.append(' ').append(operator).append(' ');
        right.toSql(sql, params);
        sql.append(')');
    }
}
