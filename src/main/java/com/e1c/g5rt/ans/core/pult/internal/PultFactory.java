/*
 * Builds PultClient instances for Dagger from six providers: connection settings storage, message
 * header builder, HTTP client, database info, job scheduler and Pult gateway. get() takes one
 * value from each provider at call time and passes them, in that order, to the PultClient
 * constructor. Nothing is cached here, so every call yields a new client. The static create and
 * newInstance methods let callers build the factory, or the client itself, without going through
 * get().
 */
package com.e1c.g5rt.ans.core.pult.internal;

import com.e1c.g5rt.ans.core.database.api.DatabaseInfo;
import com.e1c.g5rt.ans.core.pult.api.MessageHeaderBuilder;
import com.e1c.g5rt.ans.core.pult.api.PultGateway;
import com.e1c.g5rt.ans.core.settings.api.ConnectionSettingsStorage;
import com.e1c.g5rt.appengine.ans.runtime.api.JobScheduler;
import com.e1c.g5rt.appliedobjects.httpclient.api.IHttpClient;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class PultFactory implements Factory<PultClient> {
  // Providers are kept rather than their values, so each dependency is resolved on every get() and
  // not when the factory is built.
  private final Provider<ConnectionSettingsStorage> settingsProvider;

  private final Provider<MessageHeaderBuilder> headerBuilderProvider;

  private final Provider<IHttpClient> httpClientProvider;

  private final Provider<DatabaseInfo> databaseProvider;

  private final Provider<JobScheduler> jobSchedulerProvider;

  private final Provider<PultGateway> pultStatisticsApiProvider;

  public PultFactory(Provider<ConnectionSettingsStorage> settingsProvider,
      Provider<MessageHeaderBuilder> headerBuilderProvider, Provider<IHttpClient> httpClientProvider,
      Provider<DatabaseInfo> databaseProvider, Provider<JobScheduler> jobSchedulerProvider,
      Provider<PultGateway> pultStatisticsApiProvider) {
    this.settingsProvider = settingsProvider;
    this.headerBuilderProvider = headerBuilderProvider;
    this.httpClientProvider = httpClientProvider;
    this.databaseProvider = databaseProvider;
    this.jobSchedulerProvider = jobSchedulerProvider;
    this.pultStatisticsApiProvider = pultStatisticsApiProvider;
  }

  @Override
  public PultClient get() {
    // The provider calls run left to right, so an exception from an earlier provider means the
    // later ones are never asked.
    return newInstance(settingsProvider.get(), headerBuilderProvider.get(), httpClientProvider.get(), databaseProvider.get(), jobSchedulerProvider.get(), pultStatisticsApiProvider.get());
  }

  public static PultFactory create(Provider<ConnectionSettingsStorage> settingsProvider,
      Provider<MessageHeaderBuilder> headerBuilderProvider, Provider<IHttpClient> httpClientProvider,
      Provider<DatabaseInfo> databaseProvider, Provider<JobScheduler> jobSchedulerProvider,
      Provider<PultGateway> pultStatisticsApiProvider) {
    return new PultFactory(settingsProvider, headerBuilderProvider, httpClientProvider, databaseProvider, jobSchedulerProvider, pultStatisticsApiProvider);
  }

  public static PultClient newInstance(ConnectionSettingsStorage settings,
      MessageHeaderBuilder headerBuilder, IHttpClient httpClient, DatabaseInfo databaseInfo,
      JobScheduler jobScheduler, PultGateway pultStatisticsApi) {
    // Builds the client straight from ready values, bypassing the providers; get() is a thin
    // wrapper over this.
    return new PultClient(settings, headerBuilder, httpClient, databaseInfo, jobScheduler, pultStatisticsApi);
  }
}
