/*
 * Gives Dagger the TransactionManager by calling provideTransactionManager on the module at every
 * get(), with no caching here.
 */
package com.e1c.g5rt.ans.core.runtime.component;

import com.e1c.g5rt.appengine.core.runtime.api.transaction.TransactionManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Generated factory for TransactionManager from RuntimeModule2.
 */
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class TransactionFactory implements Factory<TransactionManager> {
  private final RuntimeModule2 module;

  public TransactionFactory(RuntimeModule2 module) {
    this.module = module;
  }

  @Override
  public TransactionManager get() {
    return provideTransaction(module);
  }

  public static TransactionFactory create(RuntimeModule2 module) {
    return new TransactionFactory(module);
  }

  // The name differs from the module method it calls: provideTransaction here,
  // provideTransactionManager on the module. A null result raises a NullPointerException with the
  // message below.
  public static TransactionManager provideTransaction(RuntimeModule2 instance) {
    return Preconditions.checkNotNull(instance.provideTransactionManager(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
