/*
 * Factory that builds AuthRequestHandler instances from providers of its two dependencies. get
 * pulls a value from each provider on every call and constructs a new handler. The static create
 * overloads either wrap two providers in a new factory or build a handler directly from ready
 * instances.
 */
package com.e1c.g5rt.ans.core.runtime.http;

import com.e1c.g5rt.ans.core.auth.api.AllowedUsersService;
import com.e1c.g5rt.ans.core.settings.api.ConnectionSettingsStorage;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class AuthRequestHandlerFactory implements Factory<AuthRequestHandler> {
  private final Provider<AllowedUsersService> authServiceProvider;

  private final Provider<ConnectionSettingsStorage> settingsServiceProvider;

  public AuthRequestHandlerFactory(Provider<AllowedUsersService> authServiceProvider,
      Provider<ConnectionSettingsStorage> settingsServiceProvider) {
    this.authServiceProvider = authServiceProvider;
    this.settingsServiceProvider = settingsServiceProvider;
  }

  @Override
  public AuthRequestHandler get() {
    // Both providers are queried on each call, so every get returns a new handler built from
    // whatever instances the providers supply at that moment.
    return new AuthRequestHandler(authServiceProvider.get(), settingsServiceProvider.get());
  }

  public static AuthRequestHandlerFactory create(
      Provider<AllowedUsersService> authServiceProvider,
      Provider<ConnectionSettingsStorage> settingsServiceProvider) {
    return new AuthRequestHandlerFactory(authServiceProvider, settingsServiceProvider);
  }

  /**
   * Bypasses providers entirely and constructs the handler from the given instances.
   */
  public static AuthRequestHandler create(AllowedUsersService authService,
      ConnectionSettingsStorage settingsService) {
    return new AuthRequestHandler(authService, settingsService);
  }
}
