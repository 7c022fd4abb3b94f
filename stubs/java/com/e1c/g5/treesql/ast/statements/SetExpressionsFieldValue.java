// Stand-in for the host query engine's "field = value" assignment of an UPDATE.
package com.e1c.g5.treesql.ast.statements;

import com.e1c.g5.datalayer.misc.ShortName;
import com.e1c.g5.treesql.ast.IQueryNode;
import com.e1c.g5.treesql.ast.expressions.IExpression;

import java.util.List;

public class SetExpressionsFieldValue implements IQueryNode {
    private final ShortName field;
    private final IExpression value;

    public SetExpressionsFieldValue(ShortName field, IExpression value) {
        this.field = field;
        this.value = value;
    }

    @Override
    public void toSql(StringBuilder sql, List<Object> params) {
        sql.append(IQueryNode.quote(field.getNamePlain())).append(" = ");
        value.toSql(sql, params);
    }
}
