/*
 * Dagger binding that makes UsedBlobIdsProvider the HandlerQualifier-qualified
 * AnalyticsInfoServices, which reports the blob ids still referenced by stored objects.
 */
package com.e1c.g5rt.ans.core.blobStorage.component;

import com.e1c.g5rt.ans.core.blobStorage.internal.UsedBlobIdsProvider;
import com.e1c.g5rt.appengine.ans.runtime.spi.AnalyticsInfoServices;
import com.e1c.g5rt.appengine.core.runtime.api.HandlerQualifier;

import dagger.Binds;
import dagger.Module;

@Module
public abstract class BlobStorageRuntimeModule
{
    @Binds
    @HandlerQualifier
    abstract AnalyticsInfoServices bindUsedBlobIdsProvider(UsedBlobIdsProvider provider);
}
