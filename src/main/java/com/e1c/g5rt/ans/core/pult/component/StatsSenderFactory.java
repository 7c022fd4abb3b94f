/*
 * Dagger factory for the PultGateway. get goes through newStatsSender to the static
 * provideStatsSender, which returns the PultModule's StatisticsCollector and throws if the module
 * yields null.
 */
package com.e1c.g5rt.ans.core.pult.component;

import com.e1c.g5rt.ans.core.pult.api.PultGateway;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class StatsSenderFactory implements Factory<PultGateway> {
    private final PultModule module;

    public StatsSenderFactory(PultModule module) {
        this.module = module;
    }

    public PultGateway newStatsSender() {
        return provideStatsSender(module);
    }

    public static StatsSenderFactory create(PultModule module) {
        return new StatsSenderFactory(module);
    }

    public static PultGateway provideStatsSender(PultModule module) {
        // This is the same object that the info-base service factory returns.
        return Preconditions.checkNotNull(module.provideStatsSender(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public PultGateway get() {
        return newStatsSender();
    }
}
