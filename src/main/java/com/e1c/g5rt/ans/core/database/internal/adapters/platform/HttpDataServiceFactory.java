/*
 * Dagger Factory for HttpDataService: get asks the provider for a client on each call and wraps it
 * in a new service. The static create and newInstance build the factory, or a service from an
 * existing client, without going through a provider.
 */
package com.e1c.g5rt.ans.core.database.internal.adapters.platform;

import com.e1c.g5rt.appliedobjects.httpclient.api.IHttpClient;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class HttpDataServiceFactory implements Factory<HttpDataService> {
  private final Provider<IHttpClient> clientProvider;

  public HttpDataServiceFactory(Provider<IHttpClient> clientProvider) {
    this.clientProvider = clientProvider;
  }

  /**
   * Every call yields a separate service, so whether clients are shared depends on the provider.
   */
  public HttpDataService createService() {
    return new HttpDataService(clientProvider.get());
  }

  public static HttpDataServiceFactory create(Provider<IHttpClient> clientProvider) {
    return new HttpDataServiceFactory(clientProvider);
  }

  public static HttpDataService newInstance(IHttpClient client) {
    return new HttpDataService(client);
  }

  @Override
  public HttpDataService get() {
    return createService();
  }
}
