/*
 * Builds GarbageCollectHandler instances for Dagger from three providers. get() reads each
 * provider once per call and passes the values to newInstance, which calls the handler constructor
 * directly. create wraps the providers in a new factory, and newInstance builds a handler from
 * values already at hand.
 */
package com.e1c.g5rt.ans.core.runtime.http;

import com.e1c.g5rt.ans.core.auth.api.AllowedUsersService;
import com.e1c.g5rt.ans.core.auth.api.AuthManager;
import com.e1c.g5rt.ans.core.storage.api.VersionHolder;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class GarbageCollectHandlerFactory implements Factory<GarbageCollectHandler> {
  /**
   * This provider supplies AllowedUsersService despite its name, and accessCheckerProvider
   * supplies AuthManager.
   */
  private final Provider<AllowedUsersService> authManagerProvider;

  private final Provider<AuthManager> accessCheckerProvider;

  private final Provider<VersionHolder> storageProvider;

  public GarbageCollectHandlerFactory(Provider<AllowedUsersService> authManagerProvider,
      Provider<AuthManager> accessCheckerProvider, Provider<VersionHolder> storageProvider) {
    this.authManagerProvider = authManagerProvider;
    this.accessCheckerProvider = accessCheckerProvider;
    this.storageProvider = storageProvider;
  }

  @Override
  public GarbageCollectHandler get() {
    // Arguments follow the handler constructor order: auth service, access checker, version
    // holder.
    return newInstance(authManagerProvider.get(), accessCheckerProvider.get(), storageProvider.get());
  }

  public static GarbageCollectHandlerFactory create(Provider<AllowedUsersService> authManagerProvider,
      Provider<AuthManager> accessCheckerProvider, Provider<VersionHolder> storageProvider) {
    return new GarbageCollectHandlerFactory(authManagerProvider, accessCheckerProvider, storageProvider);
  }

  public static GarbageCollectHandler newInstance(AllowedUsersService authManager,
      AuthManager accessChecker, VersionHolder storage) {
    // Each call returns a new handler, and no instance is cached here.
    return new GarbageCollectHandler(authManager, accessChecker, storage);
  }
}
