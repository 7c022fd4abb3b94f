/*
 * Dagger factory for RuntimeContextImpl. It keeps providers for the PultClient and the tree SQL
 * executor and resolves both on each provide or get call, so every call builds a new context from
 * whatever those providers return at that moment.
 */
package com.e1c.g5rt.ans.core.runtime.internal;

import com.e1c.g5.treesql.execution.ITreeSqlExecutor;
import com.e1c.g5rt.ans.core.pult.api.PultClient;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RuntimeContextImplFactory implements Factory<RuntimeContextImpl> {
  private final Provider<PultClient> pultClientProvider;

  private final Provider<ITreeSqlExecutor> treeSqlExecutorProvider;

  public RuntimeContextImplFactory(Provider<PultClient> pultClientProvider,
      Provider<ITreeSqlExecutor> treeSqlExecutorProvider) {
    this.pultClientProvider = pultClientProvider;
    this.treeSqlExecutorProvider = treeSqlExecutorProvider;
  }

  public RuntimeContextImpl provide() {
    // Providers are read in constructor order: the PultClient first, then the executor.
    return new RuntimeContextImpl(pultClientProvider.get(), treeSqlExecutorProvider.get());
  }

  public static RuntimeContextImplFactory create(Provider<PultClient> pultClientProvider,
      Provider<ITreeSqlExecutor> treeSqlExecutorProvider) {
    return new RuntimeContextImplFactory(pultClientProvider, treeSqlExecutorProvider);
  }

  /** Proxies {@link RuntimeContextImpl#RuntimeContextImpl(PultClient, ITreeSqlExecutor)}. */
  public static RuntimeContextImpl newInstance(PultClient pultClient,
      ITreeSqlExecutor treeSqlExecutor) {
    // Skips the providers and passes the given objects straight to the constructor.
    return new RuntimeContextImpl(pultClient, treeSqlExecutor);
  }

  @Override
  public RuntimeContextImpl get() {
    // get delegates to provide, so nothing is cached at this level.
    return provide();
  }
}
