// Stand-in for the host query engine's AST node; here every node also renders itself as SQL.
package com.e1c.g5.treesql.ast;

import java.util.List;
import java.util.function.Consumer;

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

    /** Appends each item as {@code item} writes it, separated by ", ". */
    static <T> void list(StringBuilder sql, Iterable<T> items, Consumer<? super T> item) {
        String separator = "";
        for (T each : items) {
            sql.append(separator);
            item.accept(each);
            separator = ", ";
        }
    }

    /** Appends " WHERE condition" unless the condition is null. */
    static void where(StringBuilder sql, List<Object> params, IQueryNode condition) {
        if (condition != null) {
            sql.append(" WHERE ");
            condition.toSql(sql, params);
        }
    }
}
