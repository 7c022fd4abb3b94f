/*
 * Dagger factory for SettingsRepository: it holds providers for the settings store and the
 * connection source and resolves both on every get, so each call builds a new repository from
 * whatever instances the providers return.
 */
package com.e1c.g5rt.ans.core.settings.internal;

import com.e1c.g5rt.ans.core.settings.api.SettingsStore;
import com.e1c.g5rt.appengine.ans.espi.ConnectionSource;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SettingsRepositoryFactory implements Factory<SettingsRepository> {
  private final Provider<SettingsStore> settingsStoreProvider;

  /**
   * Supplies the ConnectionSource that the repository casts to its analytics storage.
   */
  private final Provider<ConnectionSource> analyticsStorageProvider;

  public SettingsRepositoryFactory(Provider<SettingsStore> settingsStoreProvider,
      Provider<ConnectionSource> analyticsStorageProvider) {
    this.settingsStoreProvider = settingsStoreProvider;
    this.analyticsStorageProvider = analyticsStorageProvider;
  }

  @Override
  public SettingsRepository get() {
    return new SettingsRepository(settingsStoreProvider.get(), analyticsStorageProvider.get());
  }

  public static SettingsRepositoryFactory create(Provider<SettingsStore> settingsStoreProvider,
      Provider<ConnectionSource> analyticsStorageProvider) {
    return new SettingsRepositoryFactory(settingsStoreProvider, analyticsStorageProvider);
  }

  /**
   * Builds a repository directly from the given instances, bypassing the providers.
   */
  public static SettingsRepository newInstance(SettingsStore settingsStore,
                                               ConnectionSource connectionSource) {
    return new SettingsRepository(settingsStore, connectionSource);
  }
}
