/*
 * Binds ObjectLockManager as the ObjectLookup implementation; with @ServiceScope the component
 * keeps one lock manager per scope and injects it wherever ObjectLookup is requested.
 */
package com.e1c.g5rt.ans.core.runtime.component;

import com.e1c.g5rt.ans.core.runtime.api.ObjectLookup;
import com.e1c.g5rt.ans.core.runtime.internal.ObjectLockManager;
import com.e1c.g5rt.appengine.core.commons.di.ServiceScope;

import dagger.Binds;
import dagger.Module;

@Module
public abstract class ObjectLookupBindings {

    @ServiceScope
    @Binds
    public abstract ObjectLookup bindObjectLookup(ObjectLockManager impl);

}
