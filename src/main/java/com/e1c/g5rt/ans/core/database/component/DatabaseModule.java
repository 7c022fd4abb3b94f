/*
 * Dagger module that builds its three services once per module instance and returns the same
 * objects from every provider method. The MetaLoadJob is built from the SourceRegistry that
 * provideDatabase returns, so database must be declared before metaCache, or a null would be
 * passed in. The metadata job and the kill-query provider are also added to the named set of
 * background job providers, so each is reachable both by its own type and through that set.
 */
package com.e1c.g5rt.ans.core.database.component;

import com.e1c.g5rt.ans.core.database.api.BackgroundJobHandler;
import com.e1c.g5rt.ans.core.database.api.JobService;
import com.e1c.g5rt.ans.core.database.api.QueryExecutor;
import com.e1c.g5rt.ans.core.database.http.KillQueryBackgroundJobProvider;
import com.e1c.g5rt.ans.core.database.internal.SourceRegistry;
import com.e1c.g5rt.ans.core.database.internal.meta.MetaLoadJob;
import com.e1c.g5rt.ans.core.runtime.api.BackgroundJobProvider;
import com.e1c.g5rt.appengine.core.commons.di.ServiceScope;

import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoSet;

import javax.inject.Named;

@Module
public class DatabaseModule {

    private final QueryExecutor database = new SourceRegistry();
    private final JobService metaCache = new MetaLoadJob(database);
    private final BackgroundJobHandler httpDatabase = new KillQueryBackgroundJobProvider();

    DatabaseModule() {
    }

    @ServiceScope
    @Provides
    public QueryExecutor provideDatabase() {
        return database;
    }

    @ServiceScope
    @Provides
    public JobService provideMetaCache() {
        return metaCache;
    }

    @ServiceScope
    @Provides
    public BackgroundJobHandler provideHttpDatabase() {
        return httpDatabase;
    }

    @ServiceScope
    @Named("INFO_BASE_SCOPE_SERVICE")
    @Provides
    @IntoSet
    public BackgroundJobProvider provideMetaScopeService() {
        return metaCache;
    }

    @ServiceScope
    @Named("INFO_BASE_SCOPE_SERVICE")
    @Provides
    @IntoSet
    public BackgroundJobProvider provideHttpScopeService() {
        return httpDatabase;
    }
}
