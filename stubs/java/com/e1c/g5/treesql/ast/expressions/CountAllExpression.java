// Stand-in for the host query engine's COUNT(*) aggregate node.
package com.e1c.g5.treesql.ast.expressions;

import java.util.List;

public class CountAllExpression implements IExpression {
    @Override
    public void toSql(StringBuilder sql, List<Object> params) {
        sql.append("COUNT(*)");
    }
}
