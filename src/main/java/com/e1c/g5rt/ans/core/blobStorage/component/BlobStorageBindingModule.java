/*
 * Dagger bindings that add the blob HTTP handler to the HandlerQualifier set of HTTP request
 * handlers and supply the blob service implementation as the qualified BlobUrlService.
 */
package com.e1c.g5rt.ans.core.blobStorage.component;

import com.e1c.g5rt.ans.core.blobStorage.api.BlobUrlService;
import com.e1c.g5rt.ans.core.blobStorage.http.BlobHttpHandler;
import com.e1c.g5rt.ans.core.blobStorage.internal.BlobServiceImpl;
import com.e1c.g5rt.ans.core.runtime.api.HttpRequestHandler;
import com.e1c.g5rt.appengine.core.runtime.api.HandlerQualifier;

import dagger.Binds;
import dagger.Module;
import dagger.multibindings.IntoSet;

@Module
public abstract class BlobStorageBindingModule
{
    /**
     * IntoSet makes this handler one set entry beside others bound the same way.
     */
    @Binds
    @HandlerQualifier
    @IntoSet
    abstract HttpRequestHandler bindBlobHttpHandler(BlobHttpHandler handler);

    @Binds
    @HandlerQualifier
    abstract BlobUrlService bindBlobService(BlobServiceImpl handler);
}
