/*
 * Dagger module that binds the auth interfaces to their implementations under HandlerQualifier.
 * AuthSessionStore serves as AuthManager, AuthService as AllowedUsersService (which
 * AuthHttpHandler receives), and ExternalUserClient as ExternalUserProvider. Each @Binds method
 * has no body and only maps the parameter type to the returned interface.
 */
package com.e1c.g5rt.ans.core.auth.component;

import com.e1c.g5rt.ans.core.auth.api.AllowedUsersService;
import com.e1c.g5rt.ans.core.auth.api.AuthManager;
import com.e1c.g5rt.ans.core.auth.api.ExternalUserProvider;
import com.e1c.g5rt.ans.core.auth.internal.AuthService;
import com.e1c.g5rt.ans.core.auth.internal.AuthSessionStore;
import com.e1c.g5rt.ans.core.auth.internal.ExternalUserClient;
import com.e1c.g5rt.appengine.core.runtime.api.HandlerQualifier;

import dagger.Binds;
import dagger.Module;

@Module
public abstract class AuthModule {

    @Binds
    @HandlerQualifier
    abstract AuthManager bindAuthSession(AuthSessionStore sessionStore);

    @Binds
    @HandlerQualifier
    abstract AllowedUsersService bindAllowedUsersService(AuthService authService);

    @Binds
    @HandlerQualifier
    abstract ExternalUserProvider bindExternalUserProvider(ExternalUserClient externalUserClient);

}
