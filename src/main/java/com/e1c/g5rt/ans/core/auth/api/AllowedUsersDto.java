/*
 * Immutable JSON shape listing user names allowed access plus a flag for admins; Jackson builds it
 * through the annotated constructor and writes it back through the two getters, so reading and
 * writing use the same property names.
 */
package com.e1c.g5rt.ans.core.auth.api;

import com.e1c.g5rt.ans.core.designtime.common.DisableProguard;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@DisableProguard
public final class AllowedUsersDto
{
    /**
     * Non-static, yet a constant variable since it is final with a literal initializer, so the
     * annotations below may use it.
     */
    private final String USERS_PROP_NAME = "users";
    private final String ALLOWED_FOR_ADMINS_PROP_NAME = "allowed-for-admins";

    private final List<String> users;
    private final boolean allowedForAdmins;

    @JsonCreator
    public AllowedUsersDto
    (
        @JsonProperty(ALLOWED_FOR_ADMINS_PROP_NAME) boolean allowedForAdmins,
        @JsonProperty(USERS_PROP_NAME) List<String> users
    )
    {
        this.allowedForAdmins = allowedForAdmins;
        this.users = users;
    }

    @JsonGetter(ALLOWED_FOR_ADMINS_PROP_NAME)
    public boolean allowedForAdmins()
    {
        return allowedForAdmins;
    }

    @JsonGetter(USERS_PROP_NAME)
    public List<String> getUsers()
    {
        return users;
    }

}
