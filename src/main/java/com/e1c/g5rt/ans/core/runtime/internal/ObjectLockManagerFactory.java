/*
 * Dagger factory for ObjectLockManager. create returns the shared INSTANCE, while get, provide and
 * newInstance each build a new ObjectLockManager, since its constructor needs no dependencies.
 */
package com.e1c.g5rt.ans.core.runtime.internal;

import dagger.internal.Factory;

public final class ObjectLockManagerFactory implements Factory<ObjectLockManager> {
  private static final ObjectLockManagerFactory INSTANCE = new ObjectLockManagerFactory();

  public ObjectLockManager provide() {
    return new ObjectLockManager();
  }

  public static ObjectLockManagerFactory create() {
    return INSTANCE;
  }

  public static ObjectLockManager newInstance() {
    return new ObjectLockManager();
  }

  @Override
  public ObjectLockManager get() {
    return provide();
  }
}
