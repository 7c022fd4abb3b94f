/*
 * Finds a background job by name across two injected sets of job providers, one request-scoped and
 * one info-base-scoped, merged into a single HashSet at construction. findService asks each
 * provider in turn, passing the shared RuntimeContext, and returns the first non-null job, or null
 * when no provider matches.
 */
package com.e1c.g5rt.ans.core.runtime.spi;

import com.e1c.g5rt.ans.core.runtime.api.RuntimeContext;
import com.e1c.g5rt.appengine.core.backgroundjob.spi.BackgroundJob;
import com.e1c.g5rt.appengine.core.backgroundjob.spi.BackgroundJobProvider;
import com.e1c.g5rt.appengine.core.runtime.api.HandlerQualifier;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;

@HandlerQualifier
public final class JobServiceLocator implements BackgroundJobProvider
{
    /**
     * These names qualify the two injected provider sets; the bindings that supply them must use
     * the same strings.
     */
    public static final String REQUEST_SCOPE_NAME = "REQUEST_SCOPE_SERVICE";
    public static final String INFO_BASE_SCOPE_NAME = "INFO_BASE_SCOPE_SERVICE";

    private final RuntimeContext runtimeContext;

    /**
     * A HashSet drops a provider that appears in both sets and has no set iteration order. If
     * several providers accept the same name, which one answers first is not defined.
     */
    private final Set<com.e1c.g5rt.ans.core.runtime.api.BackgroundJobProvider> services = new HashSet<>();

    @Inject
    public JobServiceLocator(
            @Named(REQUEST_SCOPE_NAME) Set<com.e1c.g5rt.ans.core.runtime.api.BackgroundJobProvider> requestScopeServices,
            @Named(INFO_BASE_SCOPE_NAME) Set<com.e1c.g5rt.ans.core.runtime.api.BackgroundJobProvider> infoBaseScopeServices,
            RuntimeContext runtimeContext)
    {

        services.addAll(requestScopeServices);
        services.addAll(infoBaseScopeServices);
        this.runtimeContext = runtimeContext;
    }

    @Override
    public BackgroundJob findService(String serviceName)
    {
        for (com.e1c.g5rt.ans.core.runtime.api.BackgroundJobProvider bgProvider : services)
        {
            // A provider returns null for names it does not handle, which moves the search on to
            // the next one.
            BackgroundJob bg = bgProvider.createBackgroundJob(serviceName, runtimeContext);
            if (bg != null)
            {
                return bg;
            }
        }
        return null;
    }
}
