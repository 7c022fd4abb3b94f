/*
 * Supplies OwnerNameStorage objects for dependency injection, pairing a provider of the wrapped
 * Storage with a provider of the BootstrapService that resolves owner names; create builds the
 * factory and newInstance skips providers.
 */
package com.e1c.g5rt.ans.core.auth.internal;

import com.e1c.g5rt.ans.core.bootstrap.api.BootstrapService;
import com.e1c.g5rt.ans.core.storage.api.Storage;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class OwnerNameStorageFactory implements Factory<OwnerNameStorage> {
  private final Provider<Storage> delegateProvider;

  private final Provider<BootstrapService> bootstrapProvider;

  public OwnerNameStorageFactory(Provider<Storage> delegateProvider,
      Provider<BootstrapService> bootstrapProvider) {
    this.delegateProvider = delegateProvider;
    this.bootstrapProvider = bootstrapProvider;
  }

  @Override
  public OwnerNameStorage get() {
    // delegateProvider must supply the storage that the constructor marks as
    // @Named("BaseStorage"); the parameter here carries no qualifier itself.
    return new OwnerNameStorage(delegateProvider.get(), bootstrapProvider.get());
  }

  public static OwnerNameStorageFactory create(Provider<Storage> delegateProvider,
      Provider<BootstrapService> bootstrapProvider) {
    return new OwnerNameStorageFactory(delegateProvider, bootstrapProvider);
  }

  public static OwnerNameStorage newInstance(Storage delegate, BootstrapService ownerResolver) {
    return new OwnerNameStorage(delegate, ownerResolver);
  }
}
