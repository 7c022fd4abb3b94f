// Stand-in for the host query engine's string concatenation node.
package com.e1c.g5.treesql.ast.expressions;

import com.e1c.g5.treesql.ast.IQueryNode;

import java.util.List;

public class ConcatenationExpression implements IExpression {
    private final IExpression left;
    private final IExpression right;

    public ConcatenationExpression(IExpression left, IExpression right) {
        this.left = left;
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
        sql.append(" || ");
        right.toSql(sql, params);
        sql.append(')');
    }
}
