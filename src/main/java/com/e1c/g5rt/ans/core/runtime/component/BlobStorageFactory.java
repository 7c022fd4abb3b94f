/*
 * Dagger factory that returns the BlobStore held by a RuntimeModule2. Calls go from get to
 * provideBlobStorage to the static checkedBlobStorage, which reads the module's final field, so
 * every call yields the same store built in the module's constructor.
 */
package com.e1c.g5rt.ans.core.runtime.component;

import com.e1c.g5rt.ans.core.blobStorage.api.BlobStore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class BlobStorageFactory implements Factory<BlobStore> {
  private final RuntimeModule2 module;

  public BlobStorageFactory(RuntimeModule2 module) {
    this.module = module;
  }

  @Override
  public BlobStore get() {
    return provideBlobStorage();
  }

  public BlobStore provideBlobStorage() {
    return checkedBlobStorage(module);
  }

  public static BlobStorageFactory create(RuntimeModule2 module) {
    return new BlobStorageFactory(module);
  }

  /**
   * Throws NullPointerException with the message below if the module returns null.
   */
  public static BlobStore checkedBlobStorage(RuntimeModule2 instance) {
    return Preconditions.checkNotNull(
        instance.provideBlobStorage(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
