/*
 * Dagger module that adds TileServerHttpHandler, under HandlerQualifier, to the set of
 * HttpRequestHandler bindings, so code injecting that set receives it alongside other handlers.
 */
package com.e1c.g5rt.ans.core.tileServer.component;

import com.e1c.g5rt.ans.core.runtime.api.HttpRequestHandler;
import com.e1c.g5rt.ans.core.tileServer.http.TileServerHttpHandler;
import com.e1c.g5rt.appengine.core.runtime.api.HandlerQualifier;

import dagger.Binds;
import dagger.Module;
import dagger.multibindings.IntoSet;

@Module
public abstract class TileServerHttpModule {
    @Binds @IntoSet @HandlerQualifier
    abstract HttpRequestHandler bindHttpHandler(TileServerHttpHandler httpHandler);
}
