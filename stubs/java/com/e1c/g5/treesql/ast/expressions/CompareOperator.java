// Stand-in for the host query engine's comparison operators.
package com.e1c.g5.treesql.ast.expressions;

public enum CompareOperator {
    EQ("="),
    NOT_EQ("<>"),
    LT("<"),
    LIKE("LIKE");

    final String sql;

    CompareOperator(String sql) {
        this.sql = sql;
    }
}
