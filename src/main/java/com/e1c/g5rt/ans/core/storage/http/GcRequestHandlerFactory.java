/*
 * Dagger Factory that builds a new GcRequestHandler on each get, taking the VersionHolder from its
 * provider at that moment. The static proxy method builds one directly from a VersionHolder that
 * the caller supplies.
 */
package com.e1c.g5rt.ans.core.storage.http;

import com.e1c.g5rt.ans.core.storage.api.VersionHolder;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class GcRequestHandlerFactory implements Factory<GcRequestHandler> {
  private final Provider<VersionHolder> storageProvider;

  public GcRequestHandlerFactory(Provider<VersionHolder> storageProvider) {
    this.storageProvider = storageProvider;
  }

  @Override
  public GcRequestHandler get() {
    return new GcRequestHandler(storageProvider.get());
  }

  public static GcRequestHandlerFactory create(Provider<VersionHolder> storageProvider) {
    return new GcRequestHandlerFactory(storageProvider);
  }

  /** Proxies {@link GcRequestHandler#GcRequestHandler(VersionHolder)}. */
  public static GcRequestHandler proxyGcRequestHandler(VersionHolder storage) {
    return new GcRequestHandler(storage);
  }
}
