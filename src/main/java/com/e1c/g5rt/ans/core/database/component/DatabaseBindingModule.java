/*
 * Dagger module that binds three API interfaces to concrete classes under HandlerQualifier. A
 * qualified ConnectionFactory, DatabaseInfo or ResponseFactory resolves to
 * DatabaseVersionsProvider, ProductVersionProvider or HttpDataService in that order. The Binds
 * methods are abstract and are never called; Dagger reads only their signatures.
 */
package com.e1c.g5rt.ans.core.database.component;

import com.e1c.g5rt.ans.core.database.api.ConnectionFactory;
import com.e1c.g5rt.ans.core.database.api.DatabaseInfo;
import com.e1c.g5rt.ans.core.database.api.ResponseFactory;
import com.e1c.g5rt.ans.core.database.internal.DatabaseVersionsProvider;
import com.e1c.g5rt.ans.core.database.internal.ProductVersionProvider;
import com.e1c.g5rt.ans.core.database.internal.adapters.platform.HttpDataService;
import com.e1c.g5rt.appengine.core.runtime.api.HandlerQualifier;

import dagger.Binds;
import dagger.Module;

@Module
public abstract class DatabaseBindingModule {

  @HandlerQualifier
  @Binds
  abstract ConnectionFactory bindDatabaseApi(DatabaseVersionsProvider databaseService);

  @HandlerQualifier
  @Binds
  abstract DatabaseInfo bindInternalApi(ProductVersionProvider defaultDatabaseService);

  @HandlerQualifier
  @Binds
  abstract ResponseFactory bindV8Api(HttpDataService httpDataService);

}
