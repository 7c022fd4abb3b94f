/*
 * Builds AuthService objects for dependency injection, holding one Provider per AuthService
 * constructor argument and asking every provider for a value each time get() is called, so whether
 * a dependency is shared or new depends on that provider's own scope. create wraps a set of
 * providers in a factory, while newInstance takes already-built dependencies and calls the
 * AuthService constructor directly. Both paths pass the eight arguments in the same fixed order,
 * so they must change together with the AuthService constructor.
 */
package com.e1c.g5rt.ans.core.auth.internal;

import com.e1c.g5rt.ans.core.auth.api.AuthManager;
import com.e1c.g5rt.ans.core.auth.api.ExternalUserProvider;
import com.e1c.g5rt.ans.core.bootstrap.api.BootstrapService;
import com.e1c.g5rt.ans.core.database.api.DatabaseInfo;
import com.e1c.g5rt.ans.core.database.api.ResponseFactory;
import com.e1c.g5rt.ans.core.settings.api.ConnectionSettingsStorage;
import com.e1c.g5rt.appengine.ans.runtime.api.RuntimeInfo;
import com.e1c.g5rt.appengine.core.variant.shared.identity.IPrincipal;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AuthServiceFactory implements Factory<AuthService> {
  /**
   * Providers are held unresolved and nothing is fetched from them until get(), so building the
   * factory does not build any dependency.
   */
  private final Provider<ConnectionSettingsStorage> settingsProvider;

  private final Provider<DatabaseInfo> databaseProvider;

  private final Provider<ResponseFactory> databaseClientProvider;

  private final Provider<BootstrapService> bootstrapProvider;

  private final Provider<ExternalUserProvider> externalUserClientProvider;

  private final Provider<IPrincipal> principalProvider;

  private final Provider<AuthManager> authProvider;

  private final Provider<RuntimeInfo> runtimeProvider;

  public AuthServiceFactory(Provider<ConnectionSettingsStorage> settingsProvider,
      Provider<DatabaseInfo> databaseProvider, Provider<ResponseFactory> databaseClientProvider,
      Provider<BootstrapService> bootstrapProvider,
      Provider<ExternalUserProvider> externalUserClientProvider,
      Provider<IPrincipal> principalProvider, Provider<AuthManager> authProvider,
      Provider<RuntimeInfo> runtimeProvider) {
    // Providers are stored as given without checks; a null one shows up only as a
    // NullPointerException on the first get().
    this.settingsProvider = settingsProvider;
    this.databaseProvider = databaseProvider;
    this.databaseClientProvider = databaseClientProvider;
    this.bootstrapProvider = bootstrapProvider;
    this.externalUserClientProvider = externalUserClientProvider;
    this.principalProvider = principalProvider;
    this.authProvider = authProvider;
    this.runtimeProvider = runtimeProvider;
  }

  @Override
  public AuthService get() {
    // Arguments are evaluated left to right, so settings are resolved first and runtime last;
    // every call returns a distinct AuthService.
    return new AuthService(settingsProvider.get(), databaseProvider.get(),
        databaseClientProvider.get(), bootstrapProvider.get(),
        externalUserClientProvider.get(), principalProvider.get(), authProvider.get(),
        runtimeProvider.get());
  }

  public static AuthServiceFactory create( Provider<ConnectionSettingsStorage> settingsProvider,
      Provider<DatabaseInfo> databaseProvider, Provider<ResponseFactory> databaseClientProvider,
      Provider<BootstrapService> bootstrapProvider,
      Provider<ExternalUserProvider> externalUserClientProvider,
      Provider<IPrincipal> principalProvider, Provider<AuthManager> authProvider,
      Provider<RuntimeInfo> runtimeProvider) {
    return new AuthServiceFactory(settingsProvider, databaseProvider, databaseClientProvider, bootstrapProvider, externalUserClientProvider, principalProvider, authProvider, runtimeProvider);
  }

  /**
   * Bypasses the providers entirely, for callers that already hold each dependency.
   */
  public static AuthService newInstance(ConnectionSettingsStorage settingsStorage,
      DatabaseInfo databaseInfo, ResponseFactory responseFactory, BootstrapService bootstrapService,
      ExternalUserProvider externalUserProvider, IPrincipal principal, AuthManager authManager,
      RuntimeInfo runtimeInfo) {
    return new AuthService(settingsStorage, databaseInfo, responseFactory, bootstrapService, externalUserProvider, principal, authManager, runtimeInfo);
  }
}
