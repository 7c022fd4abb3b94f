/*
 * Dagger module that registers auth handler pieces under HandlerQualifier: OwnerNameStorage serves
 * as the Storage named "StorageWithOwnerNameDecorator", and AuthHttpHandler joins the set of HTTP
 * request handlers.
 */
package com.e1c.g5rt.ans.core.auth.component;

import com.e1c.g5rt.ans.core.auth.http.AuthHttpHandler;
import com.e1c.g5rt.ans.core.auth.internal.OwnerNameStorage;
import com.e1c.g5rt.ans.core.runtime.api.HttpRequestHandler;
import com.e1c.g5rt.ans.core.storage.api.Storage;
import com.e1c.g5rt.appengine.core.runtime.api.HandlerQualifier;

import dagger.Binds;
import dagger.Module;
import dagger.multibindings.IntoSet;

import javax.inject.Named;

@Module
public abstract class AuthHandlersModule {

    @Binds
    @HandlerQualifier
    @Named("StorageWithOwnerNameDecorator")
    abstract Storage bindOwnerNameStorage(OwnerNameStorage ownerNameStorage);

    @Binds
    @HandlerQualifier
    @IntoSet
    abstract HttpRequestHandler bindHttpHandler(AuthHttpHandler authHttpHandler);

}
