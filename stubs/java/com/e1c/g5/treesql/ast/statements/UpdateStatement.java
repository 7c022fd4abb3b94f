// Stand-in for the host query engine's UPDATE statement.
package com.e1c.g5.treesql.ast.statements;

import com.e1c.g5.treesql.ast.IQueryNode;
import com.e1c.g5.treesql.ast.expressions.IExpression;

import java.util.List;

public class UpdateStatement implements IDmlStatement {
    private final String view;
    private final List<SetExpressionsFieldValue> assignments;
    private final IExpression where;

    public UpdateStatement(String view, List<SetExpressionsFieldValue> assignments, IExpression where) {
        this.view = view;
        this.assignments = assignments;
        this.where = where;
    }

    @Override
    public void toSql(StringBuilder sql, List<Object> params) {
        sql.append("UPDATE ").append(IQueryNode.quote(view)).append(" SET ");
        IQueryNode.list(sql, assignments, assignment -> assignment.toSql(sql, params));
        IQueryNode.where(sql, params, where);
    }
}
