/*
 * Builds SettingsUrlHandler instances from three providers. get delegates to newHandler, which
 * calls each provider's get once per call, so every get returns a new handler wired with whatever
 * the providers yield at that moment. create only wraps the providers, while newInstance skips
 * them and takes the dependencies directly.
 */
package com.e1c.g5rt.ans.core.runtime.http;

import com.e1c.g5rt.ans.core.auth.api.AllowedUsersService;
import com.e1c.g5rt.ans.core.auth.api.AuthManager;
import com.e1c.g5rt.ans.core.settings.api.ConnectionSettingsStorage;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings("all")
public final class SettingsUrlHandlerFactory implements Factory<SettingsUrlHandler> {
  private final Provider<AllowedUsersService> authSessionManagerProvider;

  private final Provider<AuthManager> authContextProvider;

  private final Provider<ConnectionSettingsStorage> settingsProvider;

  public SettingsUrlHandlerFactory(final Provider<AllowedUsersService> authSessionManagerProvider,
      final Provider<AuthManager> authContextProvider,
      final Provider<ConnectionSettingsStorage> settingsProvider) {
    this.authSessionManagerProvider = authSessionManagerProvider;
    this.authContextProvider = authContextProvider;
    this.settingsProvider = settingsProvider;
  }

  /**
   * The arguments follow the handler constructor's order: users service, auth manager, then
   * settings storage.
   */
  public SettingsUrlHandler newHandler() {
    return new SettingsUrlHandler(authSessionManagerProvider.get(),
        authContextProvider.get(),
        settingsProvider.get());
  }

  public static SettingsUrlHandlerFactory create(
      final Provider<AllowedUsersService> authSessionManagerProvider,
      final Provider<AuthManager> authContextProvider,
      final Provider<ConnectionSettingsStorage> settingsProvider) {
    return new SettingsUrlHandlerFactory(authSessionManagerProvider, authContextProvider, settingsProvider);
  }

  /**
   * Bypasses the providers, but each call still constructs a separate handler.
   */
  public static SettingsUrlHandler newInstance(final AllowedUsersService authSessionStorage,
      final AuthManager authContext, final ConnectionSettingsStorage settings) {
    return new SettingsUrlHandler(authSessionStorage, authContext, settings);
  }

  @Override
  public SettingsUrlHandler get() {
    return newHandler();
  }
}
