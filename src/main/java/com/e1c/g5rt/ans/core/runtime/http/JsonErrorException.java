/*
 * Base for 400 errors that carry a JSON body. toJson fills a HttpJsonRespExceptionModel with the
 * message, plus the data and ExceptionType that each subclass supplies, and then serializes it
 * through JsonUtils.
 */
package com.e1c.g5rt.ans.core.runtime.http;

import com.e1c.g5.rt.http.errors.BadRequestException;
import com.e1c.g5rt.ans.core.utils.JsonUtils;

/**
 * Абстрактное исключения для категории ошибок BAD REQUEST с JSON телом.
 */
public abstract class JsonErrorException extends BadRequestException {

    public JsonErrorException(String message) {
        super(message);
    }

    String toJson() {
        HttpJsonRespExceptionModel model = new HttpJsonRespExceptionModel();
        model.message = this.getMessage();
        model.data = this.getData();
        model.exceptionType = this.getExceptionType();
        return JsonUtils.toJson(model);
    }

    /**
     * Whatever a subclass returns here is placed under data in the JSON body.
     */
    protected abstract Object getData();

    protected abstract ExceptionType getExceptionType();

}
