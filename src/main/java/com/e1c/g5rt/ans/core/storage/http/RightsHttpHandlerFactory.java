/*
 * Dagger Factory for RightsHttpHandler. Each get builds a new handler with the Storage its
 * provider returns at that moment, and the static proxy method builds one from a Storage that the
 * caller supplies.
 */
package com.e1c.g5rt.ans.core.storage.http;

import com.e1c.g5rt.ans.core.storage.api.Storage;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RightsHttpHandlerFactory implements Factory<RightsHttpHandler> {
  private final Provider<Storage> storageProvider;

  public RightsHttpHandlerFactory(Provider<Storage> storageProvider) {
    this.storageProvider = storageProvider;
  }

  @Override
  public RightsHttpHandler get() {
    return new RightsHttpHandler(storageProvider.get());
  }

  public static RightsHttpHandlerFactory create(Provider<Storage> storageProvider) {
    return new RightsHttpHandlerFactory(storageProvider);
  }

  /** Proxies {@link RightsHttpHandler#RightsHttpHandler(Storage)}. */
  public static RightsHttpHandler proxyRightsHttpHandler(Storage storage) {
    return new RightsHttpHandler(storage);
  }
}
