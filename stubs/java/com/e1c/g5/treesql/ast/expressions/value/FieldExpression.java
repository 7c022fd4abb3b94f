// Stand-in for the host query engine's field reference node (optionally qualified by a table alias).
package com.e1c.g5.treesql.ast.expressions.value;

import com.e1c.g5.datalayer.misc.ShortName;
import com.e1c.g5.treesql.ast.IQueryNode;
import com.e1c.g5.treesql.ast.expressions.IExpression;

import java.util.List;

public class FieldExpression implements IExpression {
    private final ShortName tableAlias;
    private final ShortName field;

    public FieldExpression(ShortName tableAlias, ShortName field) {
        this.tableAlias = tableAlias;
        this.field = field;
    }

    /** Null for an unqualified field. */
    public ShortName getTableAlias() {
        return tableAlias;
    }

    public ShortName getField() {
        return field;
    }

    @Override
    public void toSql(StringBuilder sql, List<Object> params) {
        if (tableAlias != null) {
            sql.append(IQueryNode.quote(tableAlias.getNamePlain())).append('.');
        }
        sql.append(IQueryNode.quote(field.getNamePlain()));
    }
}
