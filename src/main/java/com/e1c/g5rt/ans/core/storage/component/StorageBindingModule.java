/*
 * Dagger module that wires up the storage layer. TreeSqlObjectStorage becomes the base Storage,
 * and the tree-SQL link repository, the garbage collector, the filter builder and the scheduler
 * are bound to their interfaces under HandlerQualifier. GarbageCollectionScheduler fills two
 * roles: it is bound as RequestScopedStorage and is also added to a named set of
 * BackgroundJobProvider. The gc and rights handlers join the multibound set of HttpRequestHandler.
 */
package com.e1c.g5rt.ans.core.storage.component;

import com.e1c.g5rt.ans.core.runtime.api.BackgroundJobProvider;
import com.e1c.g5rt.ans.core.runtime.api.HttpRequestHandler;
import com.e1c.g5rt.ans.core.storage.api.RequestScopedStorage;
import com.e1c.g5rt.ans.core.storage.api.SelectorFactory;
import com.e1c.g5rt.ans.core.storage.api.Storage;
import com.e1c.g5rt.ans.core.storage.api.VersionHolder;
import com.e1c.g5rt.ans.core.storage.http.GcRequestHandler;
import com.e1c.g5rt.ans.core.storage.http.RightsHttpHandler;
import com.e1c.g5rt.ans.core.storage.treesql.LinkRepository;
import com.e1c.g5rt.ans.core.storage.treesql.TreeSqlLinkRepository;
import com.e1c.g5rt.ans.core.storage.treesql.TreeSqlObjectStorage;
import com.e1c.g5rt.ans.core.storage.treesql.filter.FilterBuilder;
import com.e1c.g5rt.ans.core.storage.treesql.gc.GarbageCollectionScheduler;
import com.e1c.g5rt.ans.core.storage.treesql.gc.TreeSqlGarbageCollector;
import com.e1c.g5rt.appengine.core.runtime.api.HandlerQualifier;

import dagger.Binds;
import dagger.Module;
import dagger.multibindings.IntoSet;

import javax.inject.Named;

@Module
public abstract class StorageBindingModule
{
    /**
     * Bound only under the BASE_STORAGE_NAME qualifier, so it is injected only where that name is
     * requested. RightsHttpHandler, for instance, asks for a different name.
     */
    @Named(Storage.BASE_STORAGE_NAME)
    @Binds
    @HandlerQualifier
    abstract Storage bindBaseStorage(TreeSqlObjectStorage objectStorage);

    @Binds
    @HandlerQualifier
    abstract LinkRepository bindTreeSqlStorage(TreeSqlLinkRepository repository);

    /**
     * GcRequestHandler takes this VersionHolder, so a POST to the gc endpoint ends up in
     * TreeSqlGarbageCollector.
     */
    @Binds
    @HandlerQualifier
    abstract VersionHolder bindVersionHolder(TreeSqlGarbageCollector versionHolder);

    @Binds
    @HandlerQualifier
    abstract RequestScopedStorage bindGarbageCollectionScheduler(GarbageCollectionScheduler scheduler);

    @Binds
    @IntoSet
    @HandlerQualifier
    abstract HttpRequestHandler bindGcHttpHandler(GcRequestHandler requestHandler);

    /**
     * Contributed to the set named REQUEST_SCOPE_SERVICE, which is separate from the unnamed
     * RequestScopedStorage binding above, although the same class sits behind both.
     */
    @Binds
    @IntoSet
    @Named("REQUEST_SCOPE_SERVICE")
    @HandlerQualifier
    abstract BackgroundJobProvider bindRequestScopedStorage(GarbageCollectionScheduler requestScopedStorage);

    @Binds
    @HandlerQualifier
    abstract SelectorFactory bindSelectorFactory(FilterBuilder builder);

    @Binds
    @IntoSet
    @HandlerQualifier
    abstract HttpRequestHandler bindRightsHttpHandler(RightsHttpHandler handler);
}
