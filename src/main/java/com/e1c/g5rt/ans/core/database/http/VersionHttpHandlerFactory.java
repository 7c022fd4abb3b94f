/*
 * Builds VersionHttpHandler instances for dependency injection. get() takes a ConnectionFactory
 * from the provider on each call and passes it to newInstance, which only calls the constructor,
 * so each get() returns a new handler.
 */
package com.e1c.g5rt.ans.core.database.http;

import com.e1c.g5rt.ans.core.database.api.ConnectionFactory;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class VersionHttpHandlerFactory implements Factory<VersionHttpHandler> {
  private final Provider<ConnectionFactory> queryServiceProvider;

  public VersionHttpHandlerFactory(Provider<ConnectionFactory> queryServiceProvider) {
    this.queryServiceProvider = queryServiceProvider;
  }

  @Override
  public VersionHttpHandler get() {
    return newInstance(queryServiceProvider.get());
  }

  // create only wraps the provider, and nothing is resolved until get() is called.
  public static VersionHttpHandlerFactory create(Provider<ConnectionFactory> queryServiceProvider) {
    return new VersionHttpHandlerFactory(queryServiceProvider);
  }

  public static VersionHttpHandler newInstance(ConnectionFactory queryService) {
    return new VersionHttpHandler(queryService);
  }
}
