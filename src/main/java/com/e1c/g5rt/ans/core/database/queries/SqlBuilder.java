package com.e1c.g5rt.ans.core.database.queries;

import com.e1c.g5rt.ans.core.database.ast.Query;
import com.e1c.g5rt.ans.core.database.meta.Source;

import java.util.List;
import java.util.Map;

/**
 * Вспомогательный объект-сборщик SQL-выражения.
 */
public interface SqlBuilder
{
    /**
     * Построить каноническое SQL-выражение на основе промежуточного представления деревьев выражений. Выражения
     * описаны в предыдущих аргументах.
     *
     * @param columns
     *            Множество выражений, по которым должна делаться выборка результирующей выборки.
     * @param where
     *            Выражение, по которому фильтруется результирующая выборка.
     * @param fields
     *            Множество исходных полей, из которого осуществляется выборка.
     * @param source
     *            Источник выборки.
     *
     * @return SQL-выражение, сформированное на основе промежуточного представления исходного запроса.
     */
     String buildQuery(List<Query> columns, Query where, Map<String, String> fields, Source source);
}
