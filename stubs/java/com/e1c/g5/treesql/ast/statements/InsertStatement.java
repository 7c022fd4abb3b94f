// Stand-in for the host query engine's INSERT ... VALUES statement.
package com.e1c.g5.treesql.ast.statements;

import com.e1c.g5.datalayer.misc.ShortName;
import com.e1c.g5.treesql.ast.IQueryNode;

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
        String separator = "";
        for (ShortName column : columns) {
            sql.append(separator).append(IQueryNode.quote(column.getNamePlain()));
            separator = ", ";
        }
        sql.append(") VALUES (");
        separator = "";
        for (Object value : values) {
            sql.append(separator).append('?');
            params.add(value);
            separator = ", ";
        }
        sql.append(')');
    }
}
