/*
 * Dagger factory for the MessageHeaderBuilder. get calls newHeaderBuilder, which calls the static
 * provideHeaderBuilder, which takes the builder from the PultModule and fails fast through
 * Preconditions if the module returns null.
 */
package com.e1c.g5rt.ans.core.pult.component;

import com.e1c.g5rt.ans.core.pult.api.MessageHeaderBuilder;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class PultHeaderBuilderFactory implements Factory<MessageHeaderBuilder> {
    private final PultModule module;

    public PultHeaderBuilderFactory(PultModule module) {
        this.module = module;
    }

    public MessageHeaderBuilder newHeaderBuilder() {
        return provideHeaderBuilder(module);
    }

    public static PultHeaderBuilderFactory create(PultModule module) {
        return new PultHeaderBuilderFactory(module);
    }

    public static MessageHeaderBuilder provideHeaderBuilder(PultModule module) {
        // The module returns the one header builder it created, so repeated calls share that
        // builder's packet counter and ids.
        return Preconditions.checkNotNull(module.providePultHeaderBuilder(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public MessageHeaderBuilder get() {
        return newHeaderBuilder();
    }
}
