/*
 * Declares two interface-to-implementation bindings under @HandlerQualifier: JobServiceLocator
 * serves BackgroundJobProvider and RuntimeContextImpl serves RuntimeContext, so only qualified
 * injection sites receive them.
 */
package com.e1c.g5rt.ans.core.runtime.component;

import com.e1c.g5rt.ans.core.runtime.api.RuntimeContext;
import com.e1c.g5rt.ans.core.runtime.internal.RuntimeContextImpl;
import com.e1c.g5rt.ans.core.runtime.spi.JobServiceLocator;
import com.e1c.g5rt.appengine.core.backgroundjob.spi.BackgroundJobProvider;
import com.e1c.g5rt.appengine.core.runtime.api.HandlerQualifier;

import dagger.Binds;
import dagger.Module;

@Module
public abstract class RuntimeBindings {

    /**
     * This is the appengine SPI BackgroundJobProvider, not the runtime api interface of the same
     * name.
     */
    @HandlerQualifier
    @Binds
    abstract BackgroundJobProvider bindBackgroundJobSpi(JobServiceLocator faSpi);

    @HandlerQualifier
    @Binds
    abstract RuntimeContext bindRuntimeContext(RuntimeContextImpl handler);

}
