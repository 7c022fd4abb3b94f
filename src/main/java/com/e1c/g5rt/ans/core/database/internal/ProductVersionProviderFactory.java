/*
 * Supplies ProductVersionProvider instances to dagger. create hands out one shared factory, while
 * get, createInstance and newInstance each build a new provider with no arguments.
 */
package com.e1c.g5rt.ans.core.database.internal;

import dagger.internal.Factory;

public final class ProductVersionProviderFactory implements Factory<ProductVersionProvider> {
    private static final ProductVersionProviderFactory INSTANCE = new ProductVersionProviderFactory();

    public ProductVersionProvider createInstance() {
        return new ProductVersionProvider();
    }

    public static ProductVersionProviderFactory create() {
        return INSTANCE;
    }

    @Override
    public ProductVersionProvider get() {
        return createInstance();
    }

    public static ProductVersionProvider newInstance() {
        return new ProductVersionProvider();
    }
}
