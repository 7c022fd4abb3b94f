/*
 * Dagger-style factory that builds OpenObjectDataHandler from four providers of its dependencies.
 * It stores the providers and resolves them only when a handler is requested. Each call to get
 * builds a new handler, so no instance is cached here. Static helpers build either the factory
 * itself or a handler directly from ready dependencies.
 */
package com.e1c.g5rt.ans.core.database.http;

import com.e1c.g5rt.ans.core.auth.api.AllowedUsersService;
import com.e1c.g5rt.ans.core.database.api.ConnectionFactory;
import com.e1c.g5rt.ans.core.database.api.ResponseFactory;
import com.e1c.g5rt.ans.core.settings.api.ConnectionSettingsStorage;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class OpenObjectDataHandlerFactory implements Factory<OpenObjectDataHandler> {

    public OpenObjectDataHandlerFactory(
            Provider<ConnectionSettingsStorage> settingsProvider,
            Provider<ResponseFactory> remoteClientProvider,
            Provider<AllowedUsersService> authServiceProvider,
            Provider<ConnectionFactory> schemaInfoProvider) {
        this.settingsProvider = settingsProvider;
        this.remoteClientProvider = remoteClientProvider;
        this.authServiceProvider = authServiceProvider;
        this.schemaInfoProvider = schemaInfoProvider;
    }

    @Override
    public OpenObjectDataHandler get() {
        // Delegates to createInstance, so each request for a handler builds a fresh one.
        return createInstance();
    }

    public OpenObjectDataHandler createInstance() {
        // Each provider is queried at build time, in the same order as the handler's constructor
        // parameters.
        return new OpenObjectDataHandler(
                settingsProvider.get(),
                remoteClientProvider.get(),
                authServiceProvider.get(),
                schemaInfoProvider.get());
    }

    private final Provider<ConnectionSettingsStorage> settingsProvider;
    private final Provider<ResponseFactory> remoteClientProvider;
    private final Provider<AllowedUsersService> authServiceProvider;
    private final Provider<ConnectionFactory> schemaInfoProvider;

    /**
     * Static construction entry point that wraps the four providers without resolving any of them
     * yet.
     */
    public static OpenObjectDataHandlerFactory create(
            Provider<ConnectionSettingsStorage> settingsProvider,
            Provider<ResponseFactory> remoteClientProvider,
            Provider<AllowedUsersService> authServiceProvider,
            Provider<ConnectionFactory> schemaInfoProvider) {
        return new OpenObjectDataHandlerFactory(
                settingsProvider,
                remoteClientProvider,
                authServiceProvider,
                schemaInfoProvider);
    }

    /**
     * Builds a handler from already resolved dependencies without using any provider; the
     * parameter names say "Provider", but the parameters are plain instances.
     */
    public static OpenObjectDataHandler newInstance(
            ConnectionSettingsStorage settingsProvider,
            ResponseFactory remoteClientProvider,
            AllowedUsersService authServiceProvider,
            ConnectionFactory schemaInfoProvider) {
        return new OpenObjectDataHandler(
                settingsProvider,
                remoteClientProvider,
                authServiceProvider,
                schemaInfoProvider);
    }
}
