// Stand-in for the host query engine's LEFT JOIN item of a FROM list.
package com.e1c.g5.treesql.ast.statements;

import com.e1c.g5.treesql.ast.IQueryNode;
import com.e1c.g5.treesql.ast.expressions.IExpression;

import java.util.List;

public class JoinFromListItem implements IQueryNode {
    private final IQueryNode left;
    private final IQueryNode right;
    private final IExpression condition;

    public JoinFromListItem(IQueryNode left, IQueryNode right, IExpression condition) {
        this.left = left;
        this.right = right;
        this.condition = condition;
    }

    public IExpression getCondition() {
        return condition;
    }

    @Override
    public void toSql(StringBuilder sql, List<Object> params) {
        left.toSql(sql, params);
        sql.append(" LEFT JOIN ");
        right.toSql(sql, params);
        sql.append(" ON ");
        condition.toSql(sql, params);
    }
}
