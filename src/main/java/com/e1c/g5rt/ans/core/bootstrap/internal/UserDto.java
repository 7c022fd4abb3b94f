/*
 * Jackson mapping of a user's data JSON. Only userName is read and written, and ignoreUnknown lets
 * it read data that also holds desktopId or other keys.
 */
package com.e1c.g5rt.ans.core.bootstrap.internal;

import com.e1c.g5rt.ans.core.designtime.common.DisableProguard;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Данные пользователя системы, хранящиеся в хранилище объектов.
 */
@DisableProguard
@JsonIgnoreProperties(ignoreUnknown = true)
final class UserDto {

    static final String NAME_PROP_NAME = "userName";
    private String userName;

    @JsonCreator
    public UserDto(@JsonProperty(NAME_PROP_NAME) String userName) {
        this.userName = userName;
    }

    @JsonGetter(NAME_PROP_NAME)
    String getUserName() {
        return userName;
    }

}
