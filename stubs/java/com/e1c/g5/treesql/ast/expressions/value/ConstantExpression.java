// Stand-in for the host query engine's constant node; it renders as a JDBC parameter.
package com.e1c.g5.treesql.ast.expressions.value;

import com.e1c.g5.treesql.ast.expressions.IExpression;

import java.util.List;

public class ConstantExpression implements IExpression {
    private final Object value;

    public ConstantExpression(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public void toSql(StringBuilder sql, List<Object> params) {
        sql.append('?');
        params.add(value);
    }
}
