/*
 * Dagger factory for SettingsService: it holds providers for the settings storage and the lock
 * lookup and resolves both on every get, so each call returns a new service.
 */
package com.e1c.g5rt.ans.core.settings.internal;

import com.e1c.g5rt.ans.core.runtime.api.ObjectLookup;
import com.e1c.g5rt.ans.core.settings.api.ConnectionSettingsStorage;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SettingsServiceFactory implements Factory<SettingsService> {
  private final Provider<ConnectionSettingsStorage> settingsRepositoryProvider;

  /**
   * Supplies the ObjectLookup that the service uses to acquire its settings write lock.
   */
  private final Provider<ObjectLookup> lockProvider;

  public SettingsServiceFactory(Provider<ConnectionSettingsStorage> settingsRepositoryProvider,
      Provider<ObjectLookup> lockProvider) {
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.lockProvider = lockProvider;
  }

  @Override
  public SettingsService get() {
    return new SettingsService(settingsRepositoryProvider.get(), lockProvider.get());
  }

  public static SettingsServiceFactory create(
      Provider<ConnectionSettingsStorage> settingsRepositoryProvider,
      Provider<ObjectLookup> lockProvider) {
    return new SettingsServiceFactory(settingsRepositoryProvider, lockProvider);
  }

  /**
   * Builds a service directly from the given instances, bypassing the providers.
   */
  public static SettingsService newInstance(ConnectionSettingsStorage settingsRepository,
                                            ObjectLookup lockProvider) {
    return new SettingsService(settingsRepository, lockProvider);
  }
}
