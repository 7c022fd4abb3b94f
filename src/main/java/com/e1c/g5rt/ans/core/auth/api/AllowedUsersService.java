package com.e1c.g5rt.ans.core.auth.api;

import com.e1c.g5rt.ans.core.database.api.SchemaId;
import com.e1c.g5rt.appengine.core.http.espi.HttpExchange;

import java.util.Map;

/** Сервис ограничения доступа к данным определенным пользователям. */
public interface AllowedUsersService {

    /**
     * Name of the request parameter carrying the ids of users allowed to see the data.
     */
    String ALLOWED_USERS_PARAM_NAME = "allowed_users";
    /**
     * Default cap of 800; its use lies in the implementations.
     */
    int DEFAULT_LIMIT = 800;

    /**
     * Operations taking HttpExchange act on the current request; those taking a SchemaId act on
     * per-schema state.
     */
    void resetAllowedUsers(HttpExchange httpExchange);

    /** Получение заголовка с id разрешенных для пользователей. */
    Map<String, String> getAllowedUsersHeaders(HttpExchange httpExchange);

    void validateAllowedUsers(HttpExchange request);

    /**
     * Доавбление параметра с id пользователей, у которых есть доступ к данным.
     * @param request - исходный Http запрос
     */
    void handleAllowedUsers(HttpExchange request);

    /**
     * Получение кастомайзера запроса с логикой наложения ограничений на получение данных,
     * в зависимости от информации о пользователе.
     * @param schemaId - id информационной базы
     */
    RequestCustomizer getRequestCustomizer(SchemaId schemaId);

    /**
     * Добавление заголовка с разрешенными пользователями.
     * @param request - исходный Http запрос
     */
    void setAllowedUsersHeader(HttpExchange request, String schemaName);

    void checkAllowedUsers(HttpExchange request);

    void clearAllowedUsers(SchemaId schemaId);
}
