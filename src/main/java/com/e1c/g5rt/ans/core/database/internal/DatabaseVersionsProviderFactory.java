/*
 * Supplies DatabaseVersionsProvider instances to dagger's injection graph. The factory holds one
 * Provider per constructor argument, and each get pulls a value from every Provider and builds a
 * new provider. create wraps a set of Providers in a new factory, while newInstance builds a
 * provider directly from ready values. No instance is cached here, but all instances still share
 * loaded versions because the versions cache in DatabaseVersionsProvider is static.
 */
package com.e1c.g5rt.ans.core.database.internal;

import com.e1c.g5rt.ans.core.auth.api.AllowedUsersService;
import com.e1c.g5rt.ans.core.database.api.DatabaseInfo;
import com.e1c.g5rt.ans.core.database.api.ResponseFactory;
import com.e1c.g5rt.ans.core.settings.api.ConnectionSettingsStorage;
import com.e1c.g5rt.appengine.core.runtime.espi.IContainerInfoProvider;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DatabaseVersionsProviderFactory implements
    Factory<DatabaseVersionsProvider> {
    private final Provider<ConnectionSettingsStorage> settingsProvider;

    private final Provider<ResponseFactory> clientProvider;

    private final Provider<AllowedUsersService> authProviderProvider;

    private final Provider<DatabaseInfo> appInfoProvider;

    private final Provider<IContainerInfoProvider> containerInfoProvider;

    /**
     * The Providers are stored without being called; values are requested only when an instance is
     * built.
     */
    public DatabaseVersionsProviderFactory(
        Provider<ConnectionSettingsStorage> settingsProvider,
        Provider<ResponseFactory> clientProvider,
        Provider<AllowedUsersService> authProviderProvider,
        Provider<DatabaseInfo> appInfoProvider,
        Provider<IContainerInfoProvider> containerInfoProvider) {
        this.settingsProvider = settingsProvider;
        this.clientProvider = clientProvider;
        this.authProviderProvider = authProviderProvider;
        this.appInfoProvider = appInfoProvider;
        this.containerInfoProvider = containerInfoProvider;
    }

    /**
     * Each Provider is called once per instance, in constructor-argument order. Whatever scoping
     * those Providers apply decides whether arguments are shared between instances.
     */
    public DatabaseVersionsProvider createInstance() {
        return new DatabaseVersionsProvider(
            this.settingsProvider.get(),
            this.clientProvider.get(),
            this.authProviderProvider.get(),
            this.appInfoProvider.get(),
            this.containerInfoProvider.get()
        );
    }

    /**
     * This static entry point does the same as the constructor.
     */
    public static DatabaseVersionsProviderFactory create(
        Provider<ConnectionSettingsStorage> settingsProvider,
        Provider<ResponseFactory> clientProvider,
        Provider<AllowedUsersService> authProviderProvider,
        Provider<DatabaseInfo> appInfoProvider,
        Provider<IContainerInfoProvider> containerInfoProvider) {
        return new DatabaseVersionsProviderFactory(
            settingsProvider,
            clientProvider,
            authProviderProvider,
            appInfoProvider,
            containerInfoProvider
        );
    }

    /**
     * Skips the Providers entirely, for callers that already hold the dependencies.
     */
    public static DatabaseVersionsProvider newInstance(
        ConnectionSettingsStorage settings,
        ResponseFactory client,
        AllowedUsersService authProvider,
        DatabaseInfo appInfo,
        IContainerInfoProvider containerInfo) {
        return new DatabaseVersionsProvider(
            settings,
            client,
            authProvider,
            appInfo,
            containerInfo
        );
    }

    /**
     * Returns a newly built provider on every call.
     */
    @Override
    public DatabaseVersionsProvider get() {
        return createInstance();
    }
}
