/*
 * Dagger module that binds BootstrapService to BootstrapUserStorage and BootstrapModelProvider to
 * BootstrapModelBuilder, both under HandlerQualifier, so code injecting either interface with that
 * qualifier gets these implementations.
 */
package com.e1c.g5rt.ans.core.bootstrap.component;

import com.e1c.g5rt.ans.core.bootstrap.api.BootstrapService;
import com.e1c.g5rt.ans.core.bootstrap.internal.BootstrapModelBuilder;
import com.e1c.g5rt.ans.core.bootstrap.internal.BootstrapModelProvider;
import com.e1c.g5rt.ans.core.bootstrap.internal.BootstrapUserStorage;
import com.e1c.g5rt.appengine.core.runtime.api.HandlerQualifier;

import dagger.Binds;
import dagger.Module;

/**
 * Маппинг интерфейсов на реализации.
 */
@Module
public abstract class BootstrapBindingsModule {

    @HandlerQualifier
    @Binds
    abstract BootstrapService bindService(BootstrapUserStorage sessionStorage);

    @HandlerQualifier
    @Binds
    abstract BootstrapModelProvider bindModelProvider(BootstrapModelBuilder modelBuilder);
}
