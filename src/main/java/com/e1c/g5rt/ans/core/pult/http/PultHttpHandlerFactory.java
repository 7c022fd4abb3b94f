/*
 * Dagger factory that builds a new PultHttpHandler on every get call, taking the PultClient from
 * the injected Provider each time. createHandler builds a handler from a client that is passed in
 * directly.
 */
package com.e1c.g5rt.ans.core.pult.http;

import com.e1c.g5rt.ans.core.pult.api.PultClient;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PultHttpHandlerFactory implements Factory<PultHttpHandler> {
    private final Provider<PultClient> provider;

    public PultHttpHandlerFactory(Provider<PultClient> provider) {
        this.provider = provider;
    }

    public PultHttpHandler newHandler() {
        // The provider is consulted on each call, not at construction.
        return new PultHttpHandler(provider.get());
    }

    public static PultHttpHandlerFactory create(Provider<PultClient> provider) {
        return new PultHttpHandlerFactory(provider);
    }

    public static PultHttpHandler createHandler(PultClient service) {
        return new PultHttpHandler(service);
    }

    @Override
    public PultHttpHandler get() {
        return newHandler();
    }
}
