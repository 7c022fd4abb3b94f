/*
 * Base for classes that normalize and merge DTOs of one type. Subclasses build both operations on
 * copyViaJson, which yields an independent object holding only what the DTO's Jackson getters
 * write and its creator reads back.
 */
package com.e1c.g5rt.ans.core.settings.api;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public abstract class DtoTransformer<T> {
    @Nullable
    public abstract T normalize(@Nullable T value);

    public abstract T merge(T mergeTo, @Nullable T mergeWith);

    // Deep copy through a JSON round trip
    protected T copyViaJson(@Nonnull T value, Class<T> dtoClass) {
        ObjectMapper mapper = new ObjectMapper();

        try {
            String json = mapper.writeValueAsString(value);
            return mapper.readValue(json, dtoClass);
        } catch (JsonProcessingException ex) {
            throw new RuntimeException(ex);
        }
    }
}
