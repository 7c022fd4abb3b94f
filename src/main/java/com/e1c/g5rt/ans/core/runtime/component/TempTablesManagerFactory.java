/*
 * Supplies the tree SQL connection temp tables manager to Dagger by calling
 * provideTempTablesManager on the module for every get(). Nothing is cached here, so whether
 * callers share one manager depends on what that method returns.
 */
package com.e1c.g5rt.ans.core.runtime.component;

import com.e1c.g5.treesql.execution.ITreeSqlConnectionTempTablesManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Generated factory: delegates to RuntimeModule2 and rejects a null result.
 */
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class TempTablesManagerFactory implements Factory<ITreeSqlConnectionTempTablesManager> {
  private final RuntimeModule2 module;

  public TempTablesManagerFactory(RuntimeModule2 module) {
    this.module = module;
  }

  @Override
  public ITreeSqlConnectionTempTablesManager get() {
    return provideTempTablesManager(module);
  }

  public static TempTablesManagerFactory create(RuntimeModule2 module) {
    return new TempTablesManagerFactory(module);
  }

  // The rejection surfaces as a NullPointerException carrying the message below, so injection
  // sites never receive null.
  public static ITreeSqlConnectionTempTablesManager provideTempTablesManager(RuntimeModule2 instance) {
    return Preconditions.checkNotNull(instance.provideTempTablesManager(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
