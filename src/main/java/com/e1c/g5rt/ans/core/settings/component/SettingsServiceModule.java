/*
 * Dagger bindings for the handler qualifier: requests for AnalyticsRequestServices get
 * SettingsService, and requests for ConnectionSettingsStorage get SettingsRepository, which
 * SettingsService itself depends on.
 */
package com.e1c.g5rt.ans.core.settings.component;

import com.e1c.g5rt.ans.core.settings.api.ConnectionSettingsStorage;
import com.e1c.g5rt.ans.core.settings.internal.SettingsRepository;
import com.e1c.g5rt.ans.core.settings.internal.SettingsService;
import com.e1c.g5rt.appengine.ans.runtime.spi.AnalyticsRequestServices;
import com.e1c.g5rt.appengine.core.runtime.api.HandlerQualifier;

import dagger.Binds;
import dagger.Module;

@Module
public abstract class SettingsServiceModule {
    @Binds
    @HandlerQualifier
    abstract AnalyticsRequestServices bindRuntimeSettings(SettingsService settingsService);

    @Binds
    @HandlerQualifier
    abstract ConnectionSettingsStorage bindSettingsRepository(SettingsRepository settingsRepository);
}
