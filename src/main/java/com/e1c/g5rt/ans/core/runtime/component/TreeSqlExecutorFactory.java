/*
 * Dagger factory that supplies the ITreeSqlExecutor passed into RuntimeModule2. Calls go from get
 * to provideTreeSqlExecutor to the static checkedTreeSqlExecutor, so each request reads the
 * module's stored executor and fails with NullPointerException if the module was built with null.
 */
package com.e1c.g5rt.ans.core.runtime.component;

import com.e1c.g5.treesql.execution.ITreeSqlExecutor;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class TreeSqlExecutorFactory implements Factory<ITreeSqlExecutor> {
  private final RuntimeModule2 module;

  public TreeSqlExecutorFactory(RuntimeModule2 module) {
    this.module = module;
  }

  @Override
  public ITreeSqlExecutor get() {
    return provideTreeSqlExecutor();
  }

  public ITreeSqlExecutor provideTreeSqlExecutor() {
    return checkedTreeSqlExecutor(module);
  }

  public static TreeSqlExecutorFactory create(RuntimeModule2 module) {
    return new TreeSqlExecutorFactory(module);
  }

  /**
   * Returns the module's own executor object unchanged.
   */
  public static ITreeSqlExecutor checkedTreeSqlExecutor(RuntimeModule2 instance) {
    return Preconditions.checkNotNull(
        instance.provideTreeSqlExecutor(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
