// Stand-in for the host query engine's AST node; here every node also renders itself as SQL.
package com.e1c.g5.treesql.ast;

import java.util.List;

public interface IQueryNode {
    /** Appends this node as SQL text; every value goes to {@code params} as a JDBC parameter. */
    void toSql(StringBuilder sql, List<Object> params);

    default List<IQueryNode> children() {
        return List.of();
    }

    /** Nodes are immutable, so a copy may share them. */
    default IQueryNode deepCopyRaw(boolean withParents) {
        return this;
    }

    static String quote(String identifier) {
        return '"' + identifier.replace("\"", "\"\"") + '"';
    }
}
