// Stand-in for the host query engine's FROM item naming one view, with an optional alias.
package com.e1c.g5.treesql.ast.statements;

import com.e1c.g5.datalayer.misc.ShortName;
import com.e1c.g5.treesql.ast.IQueryNode;

import java.util.List;

public class TableFromListItem implements IQueryNode {
    private final String view;
    private final ShortName alias;

    public TableFromListItem(String view, ShortName alias) {
        this.view = view;
        this.alias = alias;
    }

    @Override
    public void toSql(StringBuilder sql, List<Object> params) {
        sql.append(IQueryNode.quote(view));
        if (alias != null) {
            sql.append(' ').append(IQueryNode.quote(alias.getNamePlain()));
        }
    }
}
