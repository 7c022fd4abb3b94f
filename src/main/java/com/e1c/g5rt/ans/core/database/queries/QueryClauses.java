package com.e1c.g5rt.ans.core.database.queries;

import com.e1c.g5rt.ans.core.database.ast.Query;

import java.util.List;

/**
 * Параметры запроса на чтение, относящиеся к выборке колонок и условиям выборки.
 */
public class QueryClauses
{
    /**
     * Колонки результирующей выборки.
     */
    private final List<Query> columns;
    /**
     * Условие-фильтр.
     */
    private final Query where;

    /**
     * Создать новый объект параметров запроса на чтение.
     *
     * @param columns
     *            Перечисленные колонки результирующей выборки.
     * @param where
     *            Условие-фильтр.
     */
    public QueryClauses(List<Query> columns, Query where)
    {
        // The list is stored as given, not copied, so later changes by the caller show through
        // getColumns.
        this.columns = columns;
        this.where = where;
    }

    /**
     * Получить колонки запроса.
     *
     * @return Перечисленные колонки результирующей выборки.
     */
    public List<Query> getColumns()
    {
        // Returns the same list instance held by this object; changes made through it affect the
        // clauses.
        return columns;
    }

    /**
     * Получить условие-фильтр запроса.
     *
     * @return Условие-фильтр.
     */
    public Query getWhere()
    {
        return where;
    }
}
