/*
 * Dagger subcomponent, created by AppComponent with RuntimeModule2 and RuntimeModule instances,
 * that exposes the command and info service entry points. Besides the two runtime modules it draws
 * on settings, storage, folder, migration, auth and blob storage modules. It does not list
 * RuntimeComponentModule, so bindings from that module are not available here.
 */
package com.e1c.g5rt.ans.core.runtime.component;

import com.e1c.g5rt.ans.core.auth.component.AuthModule;
import com.e1c.g5rt.ans.core.blobStorage.component.BlobStorageBindingModule;
import com.e1c.g5rt.ans.core.blobStorage.component.BlobStorageRuntimeModule;
import com.e1c.g5rt.ans.core.folders.component.FolderModule;
import com.e1c.g5rt.ans.core.settings.component.SettingsServiceModule;
import com.e1c.g5rt.ans.core.storage.component.MigrationModule;
import com.e1c.g5rt.ans.core.storage.component.StorageBindingModule;
import com.e1c.g5rt.appengine.ans.runtime.spi.AnalyticsCommandServices;
import com.e1c.g5rt.appengine.ans.runtime.spi.AnalyticsInfoServices;
import com.e1c.g5rt.appengine.core.runtime.api.HandlerQualifier;

import dagger.Subcomponent;

@Subcomponent(modules = {
    RuntimeModule.class,
    RuntimeModule2.class,
    SettingsServiceModule.class,
    StorageBindingModule.class,
    FolderModule.class,
    MigrationModule.class,
    AuthModule.class,
    BlobStorageRuntimeModule.class,
    BlobStorageBindingModule.class
})
@HandlerQualifier
public interface SpiSubcomponent {
  // Both methods resolve against the same graph, so the objects from RuntimeModule2 are shared
  // between them.
  AnalyticsCommandServices provideCommandServices();
  AnalyticsInfoServices provideInfoServices();
}
