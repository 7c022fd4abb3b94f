/*
 * Dagger module that owns one concurrent StorageObject cache, created together with the module and
 * provided in ServiceScope. Separate module instances would each have their own cache.
 */
package com.e1c.g5rt.ans.core.storage.component;

import com.e1c.g5rt.ans.core.storage.api.StorageObject;
import com.e1c.g5rt.ans.core.utils.Cache;
import com.e1c.g5rt.ans.core.utils.ConcurrentCache;
import com.e1c.g5rt.appengine.core.commons.di.ServiceScope;

import dagger.Module;
import dagger.Provides;

@Module
public class StorageCacheModule
{
    private final Cache<StorageObject> cache = new ConcurrentCache<>();

    @Provides
    @ServiceScope
    public Cache<StorageObject> provideCache()
    {
        return cache;
    }
}
