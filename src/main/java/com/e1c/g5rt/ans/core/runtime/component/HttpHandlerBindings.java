/*
 * Dagger module that gathers HTTP request handlers into multibound sets for SysApiSubcomponent,
 * which includes it. Each method binds a concrete handler to an interface and adds it to a set
 * chosen by its annotations. The dispatcher goes into the AnalyticsService set named sys, seven
 * handlers go into the set named api, and two go into an unnamed HttpRequestHandler set.
 */
package com.e1c.g5rt.ans.core.runtime.component;

import com.e1c.g5rt.ans.core.runtime.api.HttpRequestHandler;
import com.e1c.g5rt.ans.core.runtime.http.AuthRequestHandler;
import com.e1c.g5rt.ans.core.runtime.http.BlobRequestHandler;
import com.e1c.g5rt.ans.core.runtime.http.DeleteUndoHandler;
import com.e1c.g5rt.ans.core.runtime.http.GarbageCollectHandler;
import com.e1c.g5rt.ans.core.runtime.http.HttpRequestDispatcher;
import com.e1c.g5rt.ans.core.runtime.http.ObjectsHttpHandler;
import com.e1c.g5rt.ans.core.runtime.http.SettingsUrlHandler;
import com.e1c.g5rt.ans.core.runtime.http.StaticDocsHandler;
import com.e1c.g5rt.ans.core.runtime.http.UiLogHandler;
import com.e1c.g5rt.ans.core.runtime.http.VersionHandler;
import com.e1c.g5rt.appengine.ans.runtime.spi.AnalyticsService;
import com.e1c.g5rt.appengine.core.runtime.api.HandlerQualifier;

import dagger.Binds;
import dagger.Module;
import dagger.multibindings.IntoSet;

import javax.inject.Named;

@Module
public abstract class HttpHandlerBindings {
  /**
   * The dispatcher is the only entry that this module adds to the sys set.
   */
  @Binds
  @IntoSet
  @Named("sys")
  @HandlerQualifier
  abstract AnalyticsService bindSysDispatcher(HttpRequestDispatcher hadnler);

  /**
   * Each of the seven api bindings follows this pattern. A new api handler needs only a similar
   * method, and its class must itself have a binding, such as an injectable constructor.
   */
  @Binds
  @IntoSet
  @Named("api")
  @HandlerQualifier
  abstract AnalyticsService bindObjectsHandler(ObjectsHttpHandler handler);

  @Binds
  @IntoSet
  @Named("api")
  @HandlerQualifier
  abstract AnalyticsService bindGarbageCollectHandler(GarbageCollectHandler handler);

  @Binds
  @IntoSet
  @Named("api")
  @HandlerQualifier
  abstract AnalyticsService bindDeleteUndoHandler(DeleteUndoHandler handler);

  @Binds
  @IntoSet
  @Named("api")
  @HandlerQualifier
  abstract AnalyticsService bindBlobRequestHandler(BlobRequestHandler handler);

  @Binds
  @IntoSet
  @Named("api")
  @HandlerQualifier
  abstract AnalyticsService bindSettingsUrlHandler(SettingsUrlHandler handler);

  @Binds
  @IntoSet
  @Named("api")
  @HandlerQualifier
  abstract AnalyticsService bindVersionHandler(VersionHandler handler);

  @Binds
  @IntoSet
  @Named("api")
  @HandlerQualifier
  abstract AnalyticsService bindAuthRequestHandler(AuthRequestHandler handler);

  /**
   * These two lack Named and bind to HttpRequestHandler instead of AnalyticsService, so they go
   * into a separate set from the sys and api handlers.
   */
  @Binds
  @IntoSet
  @HandlerQualifier
  abstract HttpRequestHandler bindStaticDocsHandler(StaticDocsHandler handler);

  @Binds
  @IntoSet
  @HandlerQualifier
  abstract HttpRequestHandler bindUiLogHandler(UiLogHandler handler);
}
