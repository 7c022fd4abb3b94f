/*
 * Dagger module that binds the internal PultClient implementation to the public PultClient
 * interface under the HandlerQualifier qualifier.
 */
package com.e1c.g5rt.ans.core.pult.component;

import com.e1c.g5rt.ans.core.pult.internal.PultClient;
import com.e1c.g5rt.appengine.core.runtime.api.HandlerQualifier;

import dagger.Binds;
import dagger.Module;

@Module
public abstract class PultBindingModule {

    @Binds
    @HandlerQualifier
    abstract com.e1c.g5rt.ans.core.pult.api.PultClient bindPultClient(PultClient client);
}
