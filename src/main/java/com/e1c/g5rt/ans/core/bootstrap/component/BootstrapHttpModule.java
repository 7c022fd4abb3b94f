/*
 * Dagger module that adds BootstrapHttpHandler to the HandlerQualifier-qualified set of
 * HttpRequestHandler instances, so whatever consumes that set registers it alongside the other
 * handlers.
 */
package com.e1c.g5rt.ans.core.bootstrap.component;

import com.e1c.g5rt.ans.core.bootstrap.http.BootstrapHttpHandler;
import com.e1c.g5rt.ans.core.runtime.api.HttpRequestHandler;
import com.e1c.g5rt.appengine.core.runtime.api.HandlerQualifier;

import dagger.Binds;
import dagger.Module;
import dagger.multibindings.IntoSet;

/**
 * Биндинги {@link HttpRequestHandler}, для возможности зарегистрировать в HTTP-сервисе.
 */
@Module
public abstract class BootstrapHttpModule {

    @HandlerQualifier
    @IntoSet
    @Binds
    abstract HttpRequestHandler bindHttpHandler(BootstrapHttpHandler bootstrapHandler);
}
