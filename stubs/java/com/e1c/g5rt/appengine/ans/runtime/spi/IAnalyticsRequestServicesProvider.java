// Stand-in for the host's per-request provider contract; the config getters are typed by the slot
// each one fills in the plug-in (their names are the host's and do not describe the value).
package com.e1c.g5rt.appengine.ans.runtime.spi;

import com.e1c.g5.treesql.execution.ITreeSqlConnectionTempTablesManager;
import com.e1c.g5.treesql.execution.ITreeSqlExecutor;
import com.e1c.g5rt.appengine.ans.espi.ConnectionSource;
import com.e1c.g5rt.appengine.ans.runtime.api.AppEngineRuntime;
import com.e1c.g5rt.appengine.ans.runtime.api.JobScheduler;
import com.e1c.g5rt.appengine.ans.runtime.api.RuntimeInfo;
import com.e1c.g5rt.appengine.core.backgroundjob.espi.IBackgroundJobService;
import com.e1c.g5rt.appengine.core.backgroundjob.spi.BackgroundJobProvider;
import com.e1c.g5rt.appengine.core.binary.BinaryStore;
import com.e1c.g5rt.appengine.core.binary.BinaryWriter;
import com.e1c.g5rt.appengine.core.datalayer.runtime.DataContext;
import com.e1c.g5rt.appengine.core.datalayer.runtime.DataLayerListener;
import com.e1c.g5rt.appengine.core.entity.runtime.EntityRuntime;
import com.e1c.g5rt.appengine.core.runtime.api.RuntimeContext;
import com.e1c.g5rt.appengine.core.runtime.api.transaction.TransactionManager;
import com.e1c.g5rt.appengine.core.runtime.espi.IContainerInfoProvider;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.ScheduledJobs;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.appengine.core.variant.shared.identity.IPrincipal;
import com.e1c.g5rt.appliedobjects.httpclient.api.IHttpClient;

import java.util.Set;

public interface IAnalyticsRequestServicesProvider {
    enum ServiceType {
        SYS,
        API
    }

    /** Application-level objects of a request. */
    interface RequestConfig {
        ConnectionSource getApplication();

        ITreeSqlExecutor getExecutor();

        TransactionManager getLocale();

        ITreeSqlConnectionTempTablesManager getTimeZone();

        DataContext getSession();

        EntityRuntime getTransactionManager();

        Set<DataLayerListener> getUser();

        RuntimeContext getEventLog();

        BinaryStore getSettings();

        BinaryWriter getMetadata();

        IPrincipal getInfoBase();

        AppEngineRuntime getSecurityContext();
    }

    /** Request objects plus the scope-level ones. */
    interface ScopedRequestConfig extends RequestConfig {
        G5ApplicationId getScope();

        JobScheduler getTenant();

        ScheduledJobs getDataArea();

        IBackgroundJobService getJobContext();

        IHttpClient getParameters();

        IContainerInfoProvider getAttributes();

        RuntimeInfo getProperties();
    }

    Set<AnalyticsService> getServices(ServiceType type, AnalyticsServices services, ScopedRequestConfig config);

    AnalyticsRequestServices getRequestServices(AnalyticsServices services, RequestConfig config);

    AnalyticsCommandServices getCommandServices(AnalyticsServices services, RequestConfig config);

    AnalyticsInfoServices getInfoServices(AnalyticsServices services, RequestConfig config);

    BackgroundJobProvider getBackgroundJobProvider(AnalyticsServices services, ScopedRequestConfig config);
}
