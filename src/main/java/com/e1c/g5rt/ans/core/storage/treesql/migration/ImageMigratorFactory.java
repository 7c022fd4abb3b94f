/*
 * Dagger Factory that builds an ImageMigrator from a provider of the blob service, asking the
 * provider again for each instance it creates. get and createInstance behave the same, while
 * newInstance takes the service directly.
 */
package com.e1c.g5rt.ans.core.storage.treesql.migration;

import com.e1c.g5rt.ans.core.blobStorage.api.BlobUrlService;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Instantiates {@link ImageMigrator} with DI.
 */
public final class ImageMigratorFactory implements Factory<ImageMigrator> {
  private final Provider<BlobUrlService> blobStoreProvider;

  public ImageMigratorFactory(Provider<BlobUrlService> blobStoreProvider) {
    this.blobStoreProvider = blobStoreProvider;
  }

  public ImageMigrator createInstance() {
    return new ImageMigrator(blobStoreProvider.get());
  }

  public static ImageMigratorFactory create(Provider<BlobUrlService> blobStoreProvider) {
    return new ImageMigratorFactory(blobStoreProvider);
  }

  public static ImageMigrator newInstance(BlobUrlService blobStore) {
    return new ImageMigrator(blobStore);
  }

  @Override
  public ImageMigrator get() {
    return createInstance();
  }
}
