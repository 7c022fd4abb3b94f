/*
 * Turns typed storage exceptions into a JSON HTTP error about a failed object change. Each static
 * from... method turns the object type into a localized name, builds the message from it, and then
 * throws the new exception instead of returning it. The error body carries the raw object type
 * and, in the out-of-date and invalid-data cases, the object map; getData supplies this body.
 * getExceptionType reports whether the failure was a plain change failure or a validation failure.
 */
package com.e1c.g5rt.ans.core.storage.http;

import com.e1c.g5rt.ans.core.designtime.common.DisableProguard;
import com.e1c.g5rt.ans.core.runtime.http.ExceptionType;
import com.e1c.g5rt.ans.core.runtime.http.JsonErrorException;
import com.e1c.g5rt.ans.core.storage.internal.IMessages;
import com.e1c.g5rt.ans.core.storage.treesql.exception.TypedException;
import com.e1c.g5rt.ans.core.storage.treesql.exception.TypedObjectException;
import com.e1c.g5rt.ans.core.storage.treesql.exception.TypedObjectMessageException;
import com.e1c.g5rt.ans.core.storage.treesql.migration.ObjectType;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

public class HttpObjectChangeException extends JsonErrorException
{
    private String objectType;
    private Map<String, Object> object;
    /**
     * Defaults to OBJECT_CHANGE_EXCEPTION. Only the four-argument constructor replaces it.
     */
    private ExceptionType exceptionType = ExceptionType.OBJECT_CHANGE_EXCEPTION;

    private HttpObjectChangeException(String message, String objectType, Map<String, Object> object)
    {
        super(message);
        this.objectType = objectType;
        this.object = object;
    }

    /**
     * The this(...) call runs first, and the field initializers run inside it and set the default
     * kind. The assignment after it then overwrites that default, so the order matters.
     */
    private HttpObjectChangeException(String message, ExceptionType exceptionType, String objectType,
                                      Map<String, Object> object)
    {
        this(message, objectType, object);
        this.exceptionType = exceptionType;
    }

    /**
     * Keeps the exception's object map in the body and leaves the kind at its default.
     */
    static HttpObjectChangeException fromOutOfDate(TypedObjectMessageException oe)
    {
        String objectType = describeObjectType(oe.getObjectType());
        String message = IMessages.Messages.failed_to_modify_object_0_because_it_is_out_date(objectType);
        throw new HttpObjectChangeException(message, oe.getObjectType(), oe.getObject());
    }

    /**
     * Passes null for the object, so the body's object field is null in this case.
     */
    static HttpObjectChangeException fromNoWritePermission(TypedException oe)
    {
        String objectType = describeObjectType(oe.getObjectType());
        String message = IMessages.Messages.failed_to_modify_object_0_because_there_is_no_write_permission(objectType);
        throw new HttpObjectChangeException(message, oe.getObjectType(), null);
    }

    /**
     * The only path that marks the error as OBJECT_VALIDATION_EXCEPTION.
     */
    static HttpObjectChangeException fromInvalidData(TypedObjectException oe)
    {
        String objectType = describeObjectType(oe.getObjectType());
        String message = IMessages.Messages.failed_to_modify_object_0_because_of_invalid_data(objectType);
        throw new HttpObjectChangeException(message, ExceptionType.OBJECT_VALIDATION_EXCEPTION, oe.getObjectType(),
                oe.getObject());
    }

    /**
     * Maps a type string to a localized display name. The raw string is returned instead when
     * fromType gives null, throws IllegalArgumentException, or yields a constant with no case
     * here. For example, a type that resolves to CHART puts the localized chart name into the
     * message, while the body still carries the raw type string.
     */
    private static String describeObjectType(String type)
    {
        try
        {
            ObjectType objectType = ObjectType.fromType(type);
            if (objectType == null)
                return type;

            switch (objectType)
            {
                case CHART:
                    return IMessages.Messages.chart();
                case DASHBOARD:
                    return IMessages.Messages.dashboard();
                case USER:
                    return IMessages.Messages.user();
                case QUERY:
                    return IMessages.Messages.query();
                case USER_FIELD:
                    return IMessages.Messages.user_field();
                case UNDO:
                    return IMessages.Messages.undo();
                case DESKTOP:
                    return IMessages.Messages.desktop();
                case FOLDER:
                    return IMessages.Messages.folder();
                case ADDITIONAL_DATASOURCE:
                    return IMessages.Messages.additional_data_source();
                case MARKER_MAP:
                    return IMessages.Messages.marker_map();
                case TILE_SERVER:
                    return IMessages.Messages.tile_server();
                case GRADIENT:
                    return IMessages.Messages.gradient();
                case COLOR_SCHEME:
                    return IMessages.Messages.color_scheme();
                case AREAS_MAP:
                    return IMessages.Messages.areas_map();
                case AREAS_MAPPING:
                    return IMessages.Messages.areas_mapping();
                case BLOB:
                    return IMessages.Messages.blob();
                default:
                    return type;
            }
        }
        catch (IllegalArgumentException e)
        {
            return type;
        }
    }

    /**
     * Builds a new model from the current fields on every call.
     */
    @Override
    protected Object getData()
    {
        HttpObjectChangeExceptionModel model = new HttpObjectChangeExceptionModel();
        model.objectType = objectType;
        model.object = object;
        return model;
    }

    @Override
    protected ExceptionType getExceptionType()
    {
        return exceptionType;
    }

    /**
     * The two annotated fields become the JSON properties objectType and object in the error body.
     */
    @DisableProguard
    @JsonIgnoreProperties(ignoreUnknown = true)
    class HttpObjectChangeExceptionModel
    {
        @JsonProperty String objectType;
        @JsonProperty Map<String, Object> object;
    }
}
