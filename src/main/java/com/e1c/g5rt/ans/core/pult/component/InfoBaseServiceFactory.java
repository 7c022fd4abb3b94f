/*
 * Dagger factory that supplies the info-base BackgroundJobProvider from a PultModule. get calls
 * newInfoBaseService, which calls the static provideInfoBaseService, which asks the module and
 * rejects a null result through Preconditions.
 */
package com.e1c.g5rt.ans.core.pult.component;

import com.e1c.g5rt.ans.core.runtime.api.BackgroundJobProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class InfoBaseServiceFactory implements Factory<BackgroundJobProvider> {
    private final PultModule module;

    public InfoBaseServiceFactory(PultModule module) {
        this.module = module;
    }

    public BackgroundJobProvider newInfoBaseService() {
        return provideInfoBaseService(module);
    }

    public static InfoBaseServiceFactory create(PultModule module) {
        return new InfoBaseServiceFactory(module);
    }

    public static BackgroundJobProvider provideInfoBaseService(PultModule module) {
        // PultModule returns its single statsSender field here, so every call yields the same
        // collector object that StatsSenderFactory also hands out.
        return Preconditions.checkNotNull(module.provideInfoBaseService(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public BackgroundJobProvider get() {
        return newInfoBaseService();
    }
}
