/*
 * Builds the per-request dependency subcomponents that the app engine asks for, turning request
 * configuration values into module instances. Every method casts the given AnalyticsServices to
 * AppComponent, so it works only when services is an AppComponent; any other implementation fails
 * with a ClassCastException. Scoped configs feed both a RuntimeComponentModule and a
 * RuntimeModule2. Plain configs feed a RuntimeModule2, sometimes together with a RuntimeModule
 * holding the info base and security context. Each call creates a fresh subcomponent and returns
 * one product of it.
 */
package com.e1c.g5rt.ans.core.runtime.spi;

import com.e1c.g5rt.ans.core.runtime.component.AppComponent;
import com.e1c.g5rt.ans.core.runtime.component.RuntimeComponentModule;
import com.e1c.g5rt.ans.core.runtime.component.RuntimeModule;
import com.e1c.g5rt.ans.core.runtime.component.RuntimeModule2;
import com.e1c.g5rt.ans.core.runtime.component.SysApiSubcomponent;
import com.e1c.g5rt.appengine.ans.runtime.spi.AnalyticsCommandServices;
import com.e1c.g5rt.appengine.ans.runtime.spi.AnalyticsInfoServices;
import com.e1c.g5rt.appengine.ans.runtime.spi.AnalyticsRequestServices;
import com.e1c.g5rt.appengine.ans.runtime.spi.AnalyticsService;
import com.e1c.g5rt.appengine.ans.runtime.spi.AnalyticsServices;
import com.e1c.g5rt.appengine.ans.runtime.spi.IAnalyticsRequestServicesProvider;
import com.e1c.g5rt.appengine.core.backgroundjob.spi.BackgroundJobProvider;

import java.util.Set;

/**
* Создает подкомпоненты,
* необходимые для обработки запросов продуктом.
*/
public class AnalyticsRequestServicesProviderImpl implements IAnalyticsRequestServicesProvider
{

    /**
     * Фабрика API и SYS сервисов
     */
    @Override
    public Set<AnalyticsService> getServices(ServiceType type,
            AnalyticsServices services,
            ScopedRequestConfig scopedRequestConfig)
    {

        // The scoped config's values are split over two modules. RuntimeComponentModule takes the
        // scope, info base, tenant, data area, job context, parameters, security context,
        // attributes and properties. RuntimeModule2 takes the application, executor, locale, time
        // zone, session, transaction manager, user, event log, settings and metadata. The
        // arguments are positional, so their order must follow the module constructors.
        SysApiSubcomponent component = ((AppComponent) services).createSysApiSubcomponent(
                new RuntimeComponentModule(scopedRequestConfig.getScope(), scopedRequestConfig.getInfoBase(),
                        scopedRequestConfig.getTenant(), scopedRequestConfig.getDataArea(), scopedRequestConfig.getJobContext(),
                        scopedRequestConfig.getParameters(), scopedRequestConfig.getSecurityContext(),
                        scopedRequestConfig.getAttributes(), scopedRequestConfig.getProperties()),
                new RuntimeModule2(scopedRequestConfig.getApplication(),
                        scopedRequestConfig.getExecutor(), scopedRequestConfig.getLocale(), scopedRequestConfig.getTimeZone(),
                        scopedRequestConfig.getSession(), scopedRequestConfig.getTransactionManager(), scopedRequestConfig.getUser(),
                        scopedRequestConfig.getEventLog(), scopedRequestConfig.getSettings(), scopedRequestConfig.getMetadata()));
        // Only ServiceType.SYS selects the system handlers; any other type, including null, gets
        // the API handlers.
        if (type == ServiceType.SYS)
        {
            return component.provideSysHandlers();
        }
        else
        {
            return component.provideApiHandlers();
        }
    }

    @Override
    public AnalyticsRequestServices getRequestServices(AnalyticsServices services,
            RequestConfig requestConfig)
    {
        AppComponent c = (AppComponent) services;
        // Only RuntimeModule2 is passed here, so the service subcomponent gets no info base or
        // security context from this request config.
        return c.createServiceSubcomponent(new RuntimeModule2(requestConfig.getApplication(),
                requestConfig.getExecutor(), requestConfig.getLocale(), requestConfig.getTimeZone(), requestConfig.getSession(),
                requestConfig.getTransactionManager(), requestConfig.getUser(), requestConfig.getEventLog(), requestConfig.getSettings(),
                requestConfig.getMetadata())).provideService();
    }

    @Override
    public AnalyticsCommandServices getCommandServices(AnalyticsServices services,
            RequestConfig requestConfig)
    {
        AppComponent c = (AppComponent) services;
        // Command services come from a subcomponent built from RuntimeModule2 plus a RuntimeModule
        // holding the info base and security context.
        return c.createSpiSubcomponent(
                new RuntimeModule2(requestConfig.getApplication(), requestConfig.getExecutor(), requestConfig.getLocale(),
                        requestConfig.getTimeZone(), requestConfig.getSession(), requestConfig.getTransactionManager(), requestConfig.getUser(),
                        requestConfig.getEventLog(), requestConfig.getSettings(), requestConfig.getMetadata()),
                new RuntimeModule(requestConfig.getInfoBase(), requestConfig.getSecurityContext())).provideCommandServices();
    }

    @Override
    public AnalyticsInfoServices getInfoServices(AnalyticsServices services,
            RequestConfig requestConfig)
    {
        AppComponent c = (AppComponent) services;
        // Builds the same modules as getCommandServices, but asks the subcomponent for info
        // services instead.
        return c.createSpiSubcomponent(
                new RuntimeModule2(requestConfig.getApplication(), requestConfig.getExecutor(), requestConfig.getLocale(),
                        requestConfig.getTimeZone(), requestConfig.getSession(), requestConfig.getTransactionManager(), requestConfig.getUser(),
                        requestConfig.getEventLog(), requestConfig.getSettings(), requestConfig.getMetadata()),
                new RuntimeModule(requestConfig.getInfoBase(), requestConfig.getSecurityContext())).provideInfoServices();
    }

    @Override
    public BackgroundJobProvider getBackgroundJobProvider(
            AnalyticsServices services,
            ScopedRequestConfig requestConfig)
    {
        AppComponent c = (AppComponent) services;
        // Like getServices, background jobs take both scoped modules, and the resulting
        // subcomponent supplies the BackgroundJobProvider.
        return c.createBackgroundJobSubcomponent(
                new RuntimeComponentModule(requestConfig.getScope(), requestConfig.getInfoBase(),
                        requestConfig.getTenant(), requestConfig.getDataArea(), requestConfig.getJobContext(),
                        requestConfig.getParameters(), requestConfig.getSecurityContext(),
                        requestConfig.getAttributes(), requestConfig.getProperties()),
                new RuntimeModule2(requestConfig.getApplication(), requestConfig.getExecutor(), requestConfig.getLocale(),
                        requestConfig.getTimeZone(), requestConfig.getSession(), requestConfig.getTransactionManager(), requestConfig.getUser(),
                        requestConfig.getEventLog(), requestConfig.getSettings(), requestConfig.getMetadata()))
                .provideBackgroundJob();
    }

}
