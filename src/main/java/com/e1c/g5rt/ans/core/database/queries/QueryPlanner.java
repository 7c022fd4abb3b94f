package com.e1c.g5rt.ans.core.database.queries;

import com.e1c.g5.treesql.execution.ITreeSqlConnectionTempTablesManager;
import com.e1c.g5.treesql.execution.ITreeSqlExecutor;
import com.e1c.g5rt.ans.core.database.meta.Source;
import com.e1c.g5rt.appengine.core.datalayer.runtime.DataLayerListener;
import com.e1c.g5rt.appengine.core.datalayer.runtime.DataContext;
import com.e1c.g5rt.appengine.core.entity.runtime.EntityRuntime;

import java.util.Optional;
import java.util.Set;

/**
 * Компонент, создающий построители SQL-выражений и определяющий источник данных запроса.
 */
public interface QueryPlanner
{
    /**
     * Создать построитель SQL-выражений.
     *
     * @param executor
     *            Объект исполнения SQL-выражений, используемый для конвертации промежуточных представлений запроса в
     *            канонический SQL-вид.
     * @param connectionTempTablesManager
     *            Менеджер временных таблиц SQL-соединения.
     *
     * @return Экземпляр построителя Sql-выражений для выполнения запроса.
     */
    SqlBuilder createSqlBuilder(ITreeSqlExecutor executor, ITreeSqlConnectionTempTablesManager connectionTempTablesManager);

    /**
     * Найти источник данных для выполнения запроса чтения.
     *
     * @param context
     *            Исходный контекст выполнения запроса.
     * @param entityRuntime
     *            Среда выполнения сущностей.
     * @param dataViewListeners
     *            Множество зарегистрированных обработчиков событий чтения отдельных источников данных.
     *
     * @return Методанные источника данных для выполнения запроса в базе данных, если такой имеется.
     */
    Optional<Source> findSource(DataContext context, EntityRuntime entityRuntime, Set<DataLayerListener> dataViewListeners);
}
