/*
 * Dagger module that adds PultHttpHandler to the multibound set of HttpRequestHandler instances
 * marked with HandlerQualifier, so the runtime's handler set includes the pult endpoints.
 */
package com.e1c.g5rt.ans.core.pult.component;

import com.e1c.g5rt.ans.core.pult.http.PultHttpHandler;
import com.e1c.g5rt.ans.core.runtime.api.HttpRequestHandler;
import com.e1c.g5rt.appengine.core.runtime.api.HandlerQualifier;

import dagger.Binds;
import dagger.Module;
import dagger.multibindings.IntoSet;

@Module
public abstract class HttpRuntimeModule {
    @Binds
    @IntoSet
    @HandlerQualifier
    abstract HttpRequestHandler bindHttpHandler(PultHttpHandler handler);
}
