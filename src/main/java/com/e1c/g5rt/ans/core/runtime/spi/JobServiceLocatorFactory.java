/*
 * Dagger factory for JobServiceLocator. It holds providers for the request-scope provider set, the
 * info-base-scope provider set and the RuntimeContext. Each provide or get call reads all three
 * providers and builds a new locator, while newInstance takes values that are already resolved.
 */
package com.e1c.g5rt.ans.core.runtime.spi;

import com.e1c.g5rt.ans.core.runtime.api.RuntimeContext;

import dagger.internal.Factory;

import java.util.Set;

import javax.inject.Provider;

public final class JobServiceLocatorFactory implements Factory<JobServiceLocator> {
  private final Provider<Set<com.e1c.g5rt.ans.core.runtime.api.BackgroundJobProvider>> requestScopeServicesProvider;

  private final Provider<Set<com.e1c.g5rt.ans.core.runtime.api.BackgroundJobProvider>> infoBaseScopeServicesProvider;

  private final Provider<RuntimeContext> runtimeContextProvider;

  public JobServiceLocatorFactory(
      Provider<Set<com.e1c.g5rt.ans.core.runtime.api.BackgroundJobProvider>> requestScopeServicesProvider,
      Provider<Set<com.e1c.g5rt.ans.core.runtime.api.BackgroundJobProvider>> infoBaseScopeServicesProvider,
      Provider<RuntimeContext> runtimeContextProvider) {
    this.requestScopeServicesProvider = requestScopeServicesProvider;
    this.infoBaseScopeServicesProvider = infoBaseScopeServicesProvider;
    this.runtimeContextProvider = runtimeContextProvider;
  }

  public JobServiceLocator provide() {
    // The provider order matches the constructor: request scope, then info base scope, then
    // context. Both sets have the same type, so swapping them would still compile but would bind
    // each set to the wrong parameter.
    return new JobServiceLocator(requestScopeServicesProvider.get(), infoBaseScopeServicesProvider.get(),           runtimeContextProvider.get());
  }

  public static JobServiceLocatorFactory create(
      Provider<Set<com.e1c.g5rt.ans.core.runtime.api.BackgroundJobProvider>> requestScopeServicesProvider,
      Provider<Set<com.e1c.g5rt.ans.core.runtime.api.BackgroundJobProvider>> infoBaseScopeServicesProvider,
      Provider<RuntimeContext> runtimeContextProvider) {
    // create only wraps the three providers; nothing is resolved until get or provide is called.
    return new JobServiceLocatorFactory(requestScopeServicesProvider, infoBaseScopeServicesProvider, runtimeContextProvider);
  }

  /** Proxies {@link JobServiceLocator#JobServiceLocator(Set, Set, RuntimeContext)}. */
  public static JobServiceLocator newInstance(
      Set<com.e1c.g5rt.ans.core.runtime.api.BackgroundJobProvider> requestScopeServices,
      Set<com.e1c.g5rt.ans.core.runtime.api.BackgroundJobProvider> infoBaseScopeServices,
      RuntimeContext runtimeContext) {
    // Passes the given sets and context straight to the constructor, without going through any
    // provider.
    return new JobServiceLocator(requestScopeServices, infoBaseScopeServices, runtimeContext);
  }

  @Override
  public JobServiceLocator get() {
    // get delegates to provide, so every call yields a new locator and nothing is cached here.
    return provide();
  }
}
