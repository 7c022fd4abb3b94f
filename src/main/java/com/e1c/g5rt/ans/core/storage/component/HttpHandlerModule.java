/*
 * Dagger module that adds StorageRequestHandler, under HandlerQualifier, to the multibound set of
 * HttpRequestHandler instances, alongside the other handlers contributed to that set.
 */
package com.e1c.g5rt.ans.core.storage.component;

import com.e1c.g5rt.ans.core.runtime.api.HttpRequestHandler;
import com.e1c.g5rt.ans.core.storage.http.StorageRequestHandler;
import com.e1c.g5rt.appengine.core.runtime.api.HandlerQualifier;

import dagger.Binds;
import dagger.Module;
import dagger.multibindings.IntoSet;

@Module
public abstract class HttpHandlerModule
{
    @Binds
    @IntoSet
    @HandlerQualifier
    abstract HttpRequestHandler bindObjectsHttpHandler(StorageRequestHandler handler);
}
