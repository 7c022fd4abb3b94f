/*
 * Dagger subcomponent that builds AnalyticsRequestServices from the runtime objects in
 * RuntimeModule2 plus the settings service bindings, the shortest module list of AppComponent's
 * request graphs.
 */
package com.e1c.g5rt.ans.core.runtime.component;

import com.e1c.g5rt.ans.core.settings.component.SettingsServiceModule;
import com.e1c.g5rt.appengine.ans.runtime.spi.AnalyticsRequestServices;
import com.e1c.g5rt.appengine.core.runtime.api.HandlerQualifier;

import dagger.Subcomponent;

@Subcomponent(modules = {RuntimeModule2.class, SettingsServiceModule.class})
@HandlerQualifier
public interface ServiceSubcomponent {
  AnalyticsRequestServices provideService();
}
