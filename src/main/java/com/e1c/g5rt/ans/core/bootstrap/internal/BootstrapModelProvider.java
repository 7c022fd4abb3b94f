package com.e1c.g5rt.ans.core.bootstrap.internal;

import com.e1c.g5rt.appengine.core.http.espi.HttpExchange;

/**
 * Поставщик модели начальных данных.
 */
public interface BootstrapModelProvider {

    /**
     * Создает модель бутстрапа со стартовыми данными
     *
     * @param request сбор данных для HTTP-запроса
     *
     * @return созданная модель
     */
    BootstrapModel buildModel(HttpExchange request);
}
