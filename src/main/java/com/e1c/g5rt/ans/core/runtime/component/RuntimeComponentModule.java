/*
 * Holds nine platform services handed in by whoever builds the component and exposes each as a
 * Dagger binding under @HandlerQualifier. Every provide method returns its constructor argument
 * unchanged, with no copying or null check; the factory classes apply the null check when Dagger
 * asks for a value. Because of the qualifier, an injection point receives these values only when
 * it is annotated with @HandlerQualifier as well.
 */
package com.e1c.g5rt.ans.core.runtime.component;

import com.e1c.g5rt.appengine.ans.runtime.api.AppEngineRuntime;
import com.e1c.g5rt.appengine.ans.runtime.api.JobScheduler;
import com.e1c.g5rt.appengine.ans.runtime.api.RuntimeInfo;
import com.e1c.g5rt.appengine.core.backgroundjob.espi.IBackgroundJobService;
import com.e1c.g5rt.appengine.core.runtime.api.HandlerQualifier;
import com.e1c.g5rt.appengine.core.runtime.espi.IContainerInfoProvider;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.ScheduledJobs;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.appengine.core.variant.shared.identity.IPrincipal;
import com.e1c.g5rt.appliedobjects.httpclient.api.IHttpClient;

import dagger.Module;
import dagger.Provides;

@Module
public class RuntimeComponentModule {
    /**
     * Fields are final and set once, so each binding returns the same instance for the module's
     * lifetime.
     */
    private final G5ApplicationId applicationId;
    private final JobScheduler jobScheduler;
    private final ScheduledJobs scheduledJobs;
    private final IBackgroundJobService backgroundJobService;
    private final IHttpClient httpClient;
    private final IPrincipal principal;
    private final AppEngineRuntime runtimeService;
    private final IContainerInfoProvider containerInfoProvider;
    private final RuntimeInfo runtimeInfo;

    /**
     * Parameter order differs from field order: principal comes second, right after the
     * application id, so positional callers must follow this signature.
     */
    public RuntimeComponentModule(G5ApplicationId applicationId, IPrincipal principal,
            JobScheduler jobScheduler, ScheduledJobs scheduledJobs,
            IBackgroundJobService backgroundJobService, IHttpClient httpClient,
            AppEngineRuntime runtimeService, IContainerInfoProvider containerInfoProvider,
            RuntimeInfo runtimeInfo) {
        this.applicationId = applicationId;
        this.jobScheduler = jobScheduler;
        this.scheduledJobs = scheduledJobs;
        this.backgroundJobService = backgroundJobService;
        this.httpClient = httpClient;
        this.principal = principal;
        this.runtimeService = runtimeService;
        this.containerInfoProvider = containerInfoProvider;
        this.runtimeInfo = runtimeInfo;
    }

    /**
     * Returned as given; ApplicationIdFactory rejects it if it is null.
     */
    @HandlerQualifier
    @Provides
    public G5ApplicationId provideApplicationId() {
        return applicationId;
    }

    @HandlerQualifier
    @Provides
    public JobScheduler provideJobScheduler() {
        return jobScheduler;
    }

    @HandlerQualifier
    @Provides
    public ScheduledJobs provideScheduledJobs() {
        return scheduledJobs;
    }

    @HandlerQualifier
    @Provides
    public IBackgroundJobService provideBackgroundJobService() {
        return backgroundJobService;
    }

    @HandlerQualifier
    @Provides
    public IHttpClient provideHttpClient() {
        return httpClient;
    }

    @HandlerQualifier
    @Provides
    public IPrincipal providePrincipal() {
        return principal;
    }

    /**
     * RuntimeModule also provides AppEngineRuntime and IPrincipal under the same qualifier; Dagger
     * reports a duplicate binding if one component installs both modules.
     */
    @HandlerQualifier
    @Provides
    public AppEngineRuntime provideRuntimeService() {
        return runtimeService;
    }

    @HandlerQualifier
    @Provides
    public IContainerInfoProvider provideContainerInfo() {
        return containerInfoProvider;
    }

    @HandlerQualifier
    @Provides
    public RuntimeInfo provideRuntimeInfo() {
        return runtimeInfo;
    }
}
