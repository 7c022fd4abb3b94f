/*
 * Builds BlobRequestHandler instances for Dagger from three providers. Each get() call reads one
 * value from every provider and hands them to newInstance, which calls the handler constructor
 * directly. create only wraps the providers in a new factory, and newInstance can be called on its
 * own when the three dependencies are already at hand.
 */
package com.e1c.g5rt.ans.core.runtime.http;

import com.e1c.g5rt.ans.core.auth.api.AllowedUsersService;
import com.e1c.g5rt.ans.core.auth.api.AuthManager;
import com.e1c.g5rt.ans.core.blobStorage.api.BlobUrlService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ApiHandlerFactory implements Factory<BlobRequestHandler> {
  /**
   * The field names do not match the types: authManagerProvider supplies AllowedUsersService and
   * accessCheckerProvider supplies AuthManager, and they reach the handler constructor in that
   * order.
   */
  private final Provider<AllowedUsersService> authManagerProvider;

  private final Provider<AuthManager> accessCheckerProvider;

  private final Provider<BlobUrlService> storeProvider;

  public ApiHandlerFactory(Provider<AllowedUsersService> authManagerProvider,
      Provider<AuthManager> accessCheckerProvider,
      Provider<BlobUrlService> storeProvider) {
    this.authManagerProvider = authManagerProvider;
    this.accessCheckerProvider = accessCheckerProvider;
    this.storeProvider = storeProvider;
  }

  @Override
  public BlobRequestHandler get() {
    // Each call constructs a new handler, and whether its dependencies are shared between handlers
    // depends only on what each provider returns.
    return newInstance(authManagerProvider.get(), accessCheckerProvider.get(), storeProvider.get());
  }

  public static ApiHandlerFactory create(Provider<AllowedUsersService> authManagerProvider,
      Provider<AuthManager> accessCheckerProvider,
      Provider<BlobUrlService> storeProvider) {
    return new ApiHandlerFactory(authManagerProvider, accessCheckerProvider, storeProvider);
  }

  public static BlobRequestHandler newInstance(AllowedUsersService authManager,
      AuthManager accessChecker, BlobUrlService store) {
    return new BlobRequestHandler(authManager, accessChecker, store);
  }
}
