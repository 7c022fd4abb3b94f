/*
 * Dagger binding that makes the in-memory MemorySettingsStore the SettingsStore implementation,
 * with one instance kept per service scope.
 */
package com.e1c.g5rt.ans.core.settings.component;

import com.e1c.g5rt.ans.core.settings.api.SettingsStore;
import com.e1c.g5rt.ans.core.settings.internal.MemorySettingsStore;
import com.e1c.g5rt.appengine.core.commons.di.ServiceScope;

import dagger.Binds;
import dagger.Module;

@Module
public abstract class SettingsStoreModule {
    @Binds
    @ServiceScope
    abstract SettingsStore bindSettingsStore(MemorySettingsStore settingsStore);

}
