/*
 * Supplies ExternalUserClient objects for dependency injection from a ResponseFactory provider,
 * either through get() on a factory made by create or directly through newInstance with a ready
 * ResponseFactory.
 */
package com.e1c.g5rt.ans.core.auth.internal;

import com.e1c.g5rt.ans.core.database.api.ResponseFactory;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ExternalUserClientFactory implements Factory<ExternalUserClient> {
  private final Provider<ResponseFactory> databaseClientProvider;

  public ExternalUserClientFactory(Provider<ResponseFactory> databaseClientProvider) {
    this.databaseClientProvider = databaseClientProvider;
  }

  @Override
  public ExternalUserClient get() {
    // Each call asks the provider again and returns a new client.
    return new ExternalUserClient(databaseClientProvider.get());
  }

  public static ExternalUserClientFactory create(
      Provider<ResponseFactory> databaseClientProvider) {
    return new ExternalUserClientFactory(databaseClientProvider);
  }

  public static ExternalUserClient newInstance(ResponseFactory databaseClient) {
    return new ExternalUserClient(databaseClient);
  }
}
