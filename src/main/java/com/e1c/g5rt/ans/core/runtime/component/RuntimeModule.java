/*
 * Smaller module that exposes just the principal and the app engine runtime under
 * @HandlerQualifier, each returned exactly as passed to the constructor. PrincipalFactory and
 * RuntimeServiceFactory read from it and apply the null check.
 */
package com.e1c.g5rt.ans.core.runtime.component;

import com.e1c.g5rt.appengine.ans.runtime.api.AppEngineRuntime;
import com.e1c.g5rt.appengine.core.runtime.api.HandlerQualifier;
import com.e1c.g5rt.appengine.core.variant.shared.identity.IPrincipal;

import dagger.Module;
import dagger.Provides;

@Module
public class RuntimeModule {
    private final IPrincipal principal;
    private final AppEngineRuntime runtimeService;

    public RuntimeModule(IPrincipal principal, AppEngineRuntime runtimeService) {
        this.principal = principal;
        this.runtimeService = runtimeService;
    }

    @HandlerQualifier
    @Provides
    public IPrincipal providePrincipal() {
        return principal;
    }

    @HandlerQualifier
    @Provides
    public AppEngineRuntime provideRuntimeService() {
        return runtimeService;
    }
}
