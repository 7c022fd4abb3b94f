/*
 * Dagger factory for BootstrapModelBuilder that keeps one provider per constructor argument, six
 * in all. Each get call builds a new builder by asking every provider for its value, in the
 * constructor's parameter order. The static create wraps given providers in a new factory, while
 * provideInstance skips providers and builds a builder straight from ready values.
 */
package com.e1c.g5rt.ans.core.bootstrap.internal;

import com.e1c.g5rt.ans.core.auth.api.AllowedUsersService;
import com.e1c.g5rt.ans.core.auth.api.AuthManager;
import com.e1c.g5rt.ans.core.folders.api.FolderService;
import com.e1c.g5rt.ans.core.pult.api.PultClient;
import com.e1c.g5rt.ans.core.settings.api.ConnectionSettingsStorage;
import com.e1c.g5rt.appengine.ans.runtime.spi.AnalyticsCommandServices;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class BootstrapModelBuilderFactory implements Factory<BootstrapModelBuilder> {
  private final Provider<AuthManager> authProvider;

  private final Provider<ConnectionSettingsStorage> settingsProvider;

  private final Provider<AnalyticsCommandServices> analyticsProvider;

  private final Provider<PultClient> pultProvider;

  private final Provider<FolderService> folderProvider;

  /**
   * Supplies the AllowedUsersService, which is the source of the current user's info map in
   * buildModel.
   */
  private final Provider<AllowedUsersService> sessionDataProvider;

  public BootstrapModelBuilderFactory(Provider<AuthManager> authProvider,
      Provider<ConnectionSettingsStorage> settingsProvider,
      Provider<AnalyticsCommandServices> analyticsProvider, Provider<PultClient> pultProvider,
      Provider<FolderService> folderProvider, Provider<AllowedUsersService> sessionDataProvider) {
    this.authProvider = authProvider;
    this.settingsProvider = settingsProvider;
    this.analyticsProvider = analyticsProvider;
    this.pultProvider = pultProvider;
    this.folderProvider = folderProvider;
    this.sessionDataProvider = sessionDataProvider;
  }

  /**
   * Each constructor parameter has a distinct type, so passing the arguments in the wrong order
   * fails to compile rather than wiring in the wrong service.
   */
  public BootstrapModelBuilder createInstance() {
    return new BootstrapModelBuilder(authProvider.get(), settingsProvider.get(),
        analyticsProvider.get(), pultProvider.get(), folderProvider.get(),
        sessionDataProvider.get());
  }

  public static BootstrapModelBuilderFactory create(Provider<AuthManager> authProvider,
      Provider<ConnectionSettingsStorage> settingsProvider,
      Provider<AnalyticsCommandServices> analyticsProvider, Provider<PultClient> pultProvider,
      Provider<FolderService> folderProvider,
      Provider<AllowedUsersService> sessionDataProvider) {
    return new BootstrapModelBuilderFactory(authProvider, settingsProvider, analyticsProvider, pultProvider, folderProvider, sessionDataProvider);
  }

  public static BootstrapModelBuilder provideInstance(AuthManager authProvider,
      ConnectionSettingsStorage settingsProvider, AnalyticsCommandServices analyticsProvider,
      PultClient pultProvider, FolderService folderProvider,
      AllowedUsersService sessionDataProvider) {
    // Creates the builder with no provider lookups, for callers that already hold the
    // dependencies.
    return new BootstrapModelBuilder(authProvider, settingsProvider, analyticsProvider, pultProvider, folderProvider, sessionDataProvider);
  }

  @Override
  public BootstrapModelBuilder get() {
    // Each get call returns a new builder instance.
    return createInstance();
  }
}
