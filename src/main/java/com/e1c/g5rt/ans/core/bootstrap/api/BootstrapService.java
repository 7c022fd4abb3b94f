package com.e1c.g5rt.ans.core.bootstrap.api;

import com.e1c.g5rt.ans.core.storage.api.StorageObject;

import java.util.Map;
import java.util.Set;

/**
 * Entry point for reading and creating per-user records (user entry, desktop, root folder) in the
 * object storage.
 */
public interface BootstrapService {

    /**
     * Получить информацию о пользователе.
     *
     * @param sessionId идентификатор пользователя
     * @return Map с информацией о пользователе.
     */
    Map<String, String> getUserInfo(String sessionId);

    /**
     * Создать пользовательский профиль.
     *
     * @param sessionId идентификатор сессии
     * @param owner владелец пользовательской сущности
     * @param userName имя пользователя
     */
    void createUser(String sessionId, String owner, String userName);

    /**
     * Создать рабочий стол.
     * Включает в себя:
     * - корневую папку
     *
     * @param owner владелец рбочего стола
     *
     * @return рабочий стол
     */
    StorageObject createDesktop(String owner);

    /**
     * Сохранить пользователя.
     *
     * @param storageObject данные пользователя
     */
    void saveEntry(StorageObject storageObject);

    /**
     * Проверить существование пользователя в системе.
     */
    boolean hasUser(String sessionId);

    /**
     * Проверить тип сущности из стораджа.
     */
    boolean isUserEntry(Map<String, Object> entry);

    /**
     * Получить имена пользователей по их идентификаторам.
     */
    Map<String, String> getUserNames(Set<String> ids);

    /**
     * Имя декоратора хранилища.
     */
    String STORAGE_DECORATOR_NAME = "StorageWithOwnerNameDecorator";
}
