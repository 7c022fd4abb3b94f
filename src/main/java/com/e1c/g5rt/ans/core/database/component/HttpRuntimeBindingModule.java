/*
 * Dagger module that adds HTTP request handlers to a set qualified by HandlerQualifier, with each
 * Binds method contributing one element through IntoSet. A consumer that injects the qualified set
 * of HttpRequestHandler receives the handlers bound here: DatabaseHttpHandler,
 * OpenObjectDataHandler and VersionHttpHandler.
 */
package com.e1c.g5rt.ans.core.database.component;

import com.e1c.g5rt.ans.core.database.http.DatabaseHttpHandler;
import com.e1c.g5rt.ans.core.database.http.OpenObjectDataHandler;
import com.e1c.g5rt.ans.core.database.http.VersionHttpHandler;
import com.e1c.g5rt.ans.core.runtime.api.HttpRequestHandler;
import com.e1c.g5rt.appengine.core.runtime.api.HandlerQualifier;

import dagger.Binds;
import dagger.Module;
import dagger.multibindings.IntoSet;

@Module
public abstract class HttpRuntimeBindingModule {

  @HandlerQualifier
  @Binds
  @IntoSet
  abstract HttpRequestHandler bindHttpDatabaseService(DatabaseHttpHandler databaseHttpService);

  @HandlerQualifier
  @Binds
  @IntoSet
  abstract HttpRequestHandler bindHttpBaseService(OpenObjectDataHandler baseService);

  @HandlerQualifier
  @Binds
  @IntoSet
  abstract HttpRequestHandler bindHttpInfoBaseService(VersionHttpHandler infoBaseService);

  @HandlerQualifier
  @Binds
  @IntoSet
  abstract HttpRequestHandler bindHttpDatabaseRuntimeService(DatabaseHttpHandler runtimeService);

}
