// Stand-in for the host query engine's SELECT statement.
package com.e1c.g5.treesql.ast.statements;

import com.e1c.g5.treesql.ast.IQueryNode;
import com.e1c.g5.treesql.ast.expressions.IExpression;
import com.e1c.g5.treesql.ast.expressions.value.FieldExpression;

import java.util.List;

public class SelectStatement implements IQueryNode {
    private final boolean distinct;
    private final List<IExpression> items;
    private final IQueryNode from;
    private final IExpression where;

    public SelectStatement(boolean distinct, List<IExpression> items, IQueryNode from, IExpression where) {
        this.distinct = distinct;
        this.items = items;
        this.from = from;
        this.where = where;
    }

    /** A field item is named after its field, so rows are read by the bare column name. */
    @Override
    public void toSql(StringBuilder sql, List<Object> params) {
        sql.append(distinct ? "SELECT DISTINCT " : "SELECT ");
        IQueryNode.list(sql, items, item -> {
            item.toSql(sql, params);
            if (item instanceof FieldExpression) {
                sql.append(" AS ").append(IQueryNode.quote(((FieldExpression) item).getField().getNamePlain()));
            }
        });
        sql.append(" FROM ");
        from.toSql(sql, params);
        IQueryNode.where(sql, params, where);
    }
}
