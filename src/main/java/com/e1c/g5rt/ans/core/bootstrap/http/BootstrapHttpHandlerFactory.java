/*
 * Dagger factory for BootstrapHttpHandler that holds providers for the model provider and the auth
 * manager. Each get call asks both providers for a value and constructs a new handler from them.
 * The static create and provideInstance build the factory from providers, or a handler from ready
 * values.
 */
package com.e1c.g5rt.ans.core.bootstrap.http;

import com.e1c.g5rt.ans.core.auth.api.AuthManager;
import com.e1c.g5rt.ans.core.bootstrap.internal.BootstrapModelProvider;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class BootstrapHttpHandlerFactory implements Factory<BootstrapHttpHandler> {
  private final Provider<BootstrapModelProvider> modelProvider;

  private final Provider<AuthManager> authProvider;

  public BootstrapHttpHandlerFactory(Provider<BootstrapModelProvider> modelProvider,
      Provider<AuthManager> authProvider) {
    this.modelProvider = modelProvider;
    this.authProvider = authProvider;
  }

  /**
   * Each call produces a fresh handler; whether its dependencies are shared depends on the
   * providers.
   */
  public BootstrapHttpHandler createInstance() {
    return new BootstrapHttpHandler(modelProvider.get(), authProvider.get());
  }

  public static BootstrapHttpHandlerFactory create(Provider<BootstrapModelProvider> modelProvider,
      Provider<AuthManager> authProvider) {
    return new BootstrapHttpHandlerFactory(modelProvider, authProvider);
  }

  public static BootstrapHttpHandler provideInstance(BootstrapModelProvider modelProvider,
      AuthManager authProvider) {
    return new BootstrapHttpHandler(modelProvider, authProvider);
  }

  @Override
  public BootstrapHttpHandler get() {
    return createInstance();
  }
}
