package com.e1c.g5rt.ans.core.auth.api;

import com.e1c.g5rt.appliedobjects.httpclient.api.IHttpRequest;

/** Customizer запроса к другим сервисам платформы для наложения ограничений на данные, возвращаемые пользователю. */
public interface RequestCustomizer {
    /**
     * Кастомизация исходного Http запроса.
     * @param httpRequest - исходный Http запрос
     */
    void customize(IHttpRequest httpRequest);
}
