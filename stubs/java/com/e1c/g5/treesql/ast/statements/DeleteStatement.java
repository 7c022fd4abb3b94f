// Stand-in for the host query engine's DELETE statement.
package com.e1c.g5.treesql.ast.statements;

import com.e1c.g5.treesql.ast.IQueryNode;
import com.e1c.g5.treesql.ast.expressions.IExpression;

import java.util.List;

public class DeleteStatement implements IDmlStatement {
    private final IQueryNode from;
    private final IExpression where;

    public DeleteStatement(IQueryNode from, IExpression where) {
        this.from = from;
        this.where = where;
    }

    @Override
    public void toSql(StringBuilder sql, List<Object> params) {
        sql.append("DELETE FROM ");
        from.toSql(sql, params);
        IQueryNode.where(sql, params, where);
    }
}
