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
    void authenticate(HttpExchange httpExchange);

    /** Stored entry of the signed-in user with its userName and fullName; empty when there is none. */
    Map<String, String> getCurrentUser(HttpExchange httpExchange);

    void login(HttpExchange request);

    /**
     * Signs out of every schema and expires the session cookies.
     * @param request - исходный Http запрос
     */
    void logout(HttpExchange request);

    /**
     * Получение кастомайзера запроса с логикой наложения ограничений на получение данных,
     * в зависимости от информации о пользователе.
     * @param schemaId - id информационной базы
     */
    RequestCustomizer getRequestCustomizer(SchemaId schemaId);

    /**
     * Adds the auth token header of a data-processor session with the given session id.
     * @param request - исходный Http запрос
     */
    void setAuthTokenHeader(HttpExchange request, String sessionId);

    void clearSession(HttpExchange request);

    void checkAuthenticated(SchemaId schemaId);
}
