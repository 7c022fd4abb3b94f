/*
 * Dagger subcomponent, marked HandlerQualifier, for running background jobs. It combines the
 * runtime module instances from AppComponent's factory method with storage, settings, pult, tile
 * server, database, bootstrap, auth and folder bindings. It repeats the runtime and binding
 * modules of SysApiSubcomponent but none of its HTTP handler modules, such as HttpHandlerBindings.
 */
package com.e1c.g5rt.ans.core.runtime.component;

import com.e1c.g5rt.ans.core.auth.component.AuthModule;
import com.e1c.g5rt.ans.core.database.component.DatabaseBindingModule;
import com.e1c.g5rt.ans.core.bootstrap.component.BootstrapBindingsModule;
import com.e1c.g5rt.ans.core.folders.component.FolderModule;
import com.e1c.g5rt.ans.core.pult.component.PultBindingModule;
import com.e1c.g5rt.ans.core.settings.component.SettingsServiceModule;
import com.e1c.g5rt.ans.core.storage.component.StorageBindingModule;
import com.e1c.g5rt.ans.core.tileServer.component.TileServerModule;
import com.e1c.g5rt.appengine.core.backgroundjob.spi.BackgroundJobProvider;
import com.e1c.g5rt.appengine.core.runtime.api.HandlerQualifier;

import dagger.Subcomponent;

@Subcomponent(modules = {
    RuntimeComponentModule.class,
    RuntimeModule2.class,
    StorageBindingModule.class,
    SettingsServiceModule.class,
    PultBindingModule.class,
    TileServerModule.class,
    RuntimeBindings.class,
    DatabaseBindingModule.class,
    BootstrapBindingsModule.class,
    AuthModule.class,
    FolderModule.class
})
@HandlerQualifier
public interface BackgroundJobSubcomponent {
  // The job provider is built from this graph on request.
  BackgroundJobProvider provideBackgroundJob();
}
