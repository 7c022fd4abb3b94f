/*
 * Root Dagger component, scoped by ServiceScope, that builds application-wide services from the
 * database, pult, object-lookup, settings-store and storage-cache modules and exposes them through
 * AnalyticsServices. Request-level graphs come from the factory methods below, each taking the
 * module instances that the caller constructs.
 */
package com.e1c.g5rt.ans.core.runtime.component;

import com.e1c.g5rt.ans.core.database.component.DatabaseModule;
import com.e1c.g5rt.ans.core.pult.component.PultModule;
import com.e1c.g5rt.ans.core.settings.component.SettingsStoreModule;
import com.e1c.g5rt.ans.core.storage.component.StorageCacheModule;
import com.e1c.g5rt.appengine.ans.runtime.spi.AnalyticsServices;
import com.e1c.g5rt.appengine.core.commons.di.ServiceScope;

import dagger.Component;

@ServiceScope
@Component(modules = {
    DatabaseModule.class,
    PultModule.class,
    ObjectLookupBindings.class,
    SettingsStoreModule.class,
    StorageCacheModule.class
})
public interface AppComponent
    extends AnalyticsServices {
  // Each call builds a fresh subgraph bound to the module instances passed in.
  SysApiSubcomponent createSysApiSubcomponent(RuntimeComponentModule runtimeComponentModule,
      RuntimeModule2 runtimeModule);
  ServiceSubcomponent createServiceSubcomponent(RuntimeModule2 runtimeModule);
  BackgroundJobSubcomponent createBackgroundJobSubcomponent(RuntimeComponentModule runtimeComponentModule,
      RuntimeModule2 runtimeModule);
  SpiSubcomponent createSpiSubcomponent(RuntimeModule2 runtimeModule, RuntimeModule ignored);
}
