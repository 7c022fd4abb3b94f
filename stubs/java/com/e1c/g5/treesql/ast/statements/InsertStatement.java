// Stand-in for the host query engine's INSERT ... VALUES statement.
package com.e1c.g5.treesql.ast.statements;

import com.e1c.g5.datalayer.misc.ShortName;
import com.e1c.g5.treesql.ast.IQueryNode;
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression;

import java.util.List;

public class InsertStatement implements IDmlStatement {
    private final String view;
    private final List<ShortName> columns;
    private final List<?> values;

    public InsertStatement(String view, List<ShortName> columns, List<?> values) {
        this.view = view;
        this.columns = columns;
        this.values = values;
    }

    @Override
    public void toSql(StringBuilder sql, List<Object> params) {
        sql.append("INSERT INTO ").append(IQueryNode.quote(view)).append(" (");
        IQueryNode.list(sql, columns, column -> sql.append(IQueryNode.quote(column.getNamePlain())));
        sql.append(") VALUES (");
        IQueryNode.list(sql, values, value -> new ConstantExpression(value).toSql(sql, params));
        sql.append(')');
    }
}
