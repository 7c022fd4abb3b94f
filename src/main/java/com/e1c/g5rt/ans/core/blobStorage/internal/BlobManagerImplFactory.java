/*
 * Dagger factory for BlobManagerImpl that holds providers for the runtime context, binary store
 * and binary writer, and builds a manager from them on demand.
 */
package com.e1c.g5rt.ans.core.blobStorage.internal;

import com.e1c.g5rt.appengine.core.binary.BinaryStore;
import com.e1c.g5rt.appengine.core.binary.BinaryWriter;
import com.e1c.g5rt.appengine.core.runtime.api.RuntimeContext;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class BlobManagerImplFactory implements Factory<BlobManagerImpl>
{
    private final Provider<RuntimeContext> runtimeContextProvider;
    private final Provider<BinaryStore> binaryStoreProvider;
    private final Provider<BinaryWriter> binaryWriterProvider;

    public BlobManagerImplFactory(
        Provider<RuntimeContext> runtimeContextProvider,
        Provider<BinaryStore> binaryStoreProvider,
        Provider<BinaryWriter> binaryWriterProvider)
    {

        this.runtimeContextProvider = runtimeContextProvider;
        this.binaryStoreProvider = binaryStoreProvider;
        this.binaryWriterProvider = binaryWriterProvider;
    }

    /**
     * Asks each provider at call time, so a provider that returns new objects gives each manager
     * its own dependencies.
     */
    public BlobManagerImpl createInstance()
    {
        return new BlobManagerImpl(
            runtimeContextProvider.get(),
            binaryStoreProvider.get(),
            binaryWriterProvider.get());
    }

    /**
     * Wraps the providers without calling them.
     */
    public static BlobManagerImplFactory create(
        Provider<RuntimeContext> runtimeContextProvider,
        Provider<BinaryStore> binaryStoreProvider,
        Provider<BinaryWriter> binaryWriterProvider)
    {
        return new BlobManagerImplFactory(runtimeContextProvider, binaryStoreProvider,
            binaryWriterProvider);
    }

    /**
     * Builds a manager directly from ready dependencies, bypassing the providers.
     */
    public static BlobManagerImpl newInstance(
        RuntimeContext runtimeContext,
        BinaryStore binaryStore,
        BinaryWriter binaryWriter)
    {
        return new BlobManagerImpl(runtimeContext, binaryStore, binaryWriter);
    }

    @Override
    public BlobManagerImpl get()
    {
        // Each get builds a new BlobManagerImpl; no instance is kept.
        return createInstance();
    }
}
