/*
 * Dagger subcomponent that assembles the HTTP side of the runtime. Given RuntimeComponentModule
 * and RuntimeModule2 instances from AppComponent, it builds handler objects and returns them as
 * two AnalyticsService sets, one named sys and one named api. HttpHandlerBindings adds the
 * dispatcher to the sys set and the core handlers to the api set. The auth, bootstrap, database,
 * storage, pult, tile server and other listed modules may add more entries and supply what those
 * handlers depend on.
 */
package com.e1c.g5rt.ans.core.runtime.component;

import com.e1c.g5rt.ans.core.auth.component.AuthHandlersModule;
import com.e1c.g5rt.ans.core.auth.component.AuthModule;
import com.e1c.g5rt.ans.core.blobStorage.component.BlobStorageBindingModule;
import com.e1c.g5rt.ans.core.bootstrap.component.BootstrapBindingsModule;
import com.e1c.g5rt.ans.core.bootstrap.component.BootstrapHttpModule;
import com.e1c.g5rt.ans.core.database.component.DatabaseBindingModule;
import com.e1c.g5rt.ans.core.database.component.HttpRuntimeBindingModule;
import com.e1c.g5rt.ans.core.database.internal.adapters.g5.G5AdaptersModule;
import com.e1c.g5rt.ans.core.folders.component.FolderModule;
import com.e1c.g5rt.ans.core.pult.component.HttpRuntimeModule;
import com.e1c.g5rt.ans.core.pult.component.PultBindingModule;
import com.e1c.g5rt.ans.core.settings.component.SettingsServiceModule;
import com.e1c.g5rt.ans.core.storage.component.HttpHandlerModule;
import com.e1c.g5rt.ans.core.storage.component.MigrationModule;
import com.e1c.g5rt.ans.core.storage.component.StorageBindingModule;
import com.e1c.g5rt.ans.core.tileServer.component.TileServerHttpModule;
import com.e1c.g5rt.ans.core.tileServer.component.TileServerModule;
import com.e1c.g5rt.appengine.ans.runtime.spi.AnalyticsService;
import com.e1c.g5rt.appengine.core.runtime.api.HandlerQualifier;

import dagger.Subcomponent;

import java.util.Set;

import javax.inject.Named;

@Subcomponent(
    modules = {
        RuntimeComponentModule.class,
        RuntimeModule2.class,
        HttpHandlerBindings.class,
        AuthHandlersModule.class,
        AuthModule.class,
        BlobStorageBindingModule.class,
        BootstrapHttpModule.class,
        BootstrapBindingsModule.class,
        HttpRuntimeBindingModule.class,
        DatabaseBindingModule.class,
        G5AdaptersModule.class,
        StorageBindingModule.class,
        HttpHandlerModule.class,
        SettingsServiceModule.class,
        HttpRuntimeModule.class,
        PultBindingModule.class,
        TileServerHttpModule.class,
        TileServerModule.class,
        FolderModule.class,
        MigrationModule.class,
        RuntimeBindings.class
    })

@HandlerQualifier
public interface SysApiSubcomponent {
  // Returns the set keyed by Named sys; its members come from every listed module that contributes
  // to that key.
  @Named("sys")
  Set<AnalyticsService> provideSysHandlers();

  // Works the same way for the api key. Handlers that HttpHandlerBindings binds to
  // HttpRequestHandler without a name are in neither set.
  @Named("api")
  Set<AnalyticsService> provideApiHandlers();
}
