/*
 * Dagger factory for FolderServiceImpl. The create method returns one shared factory, while each
 * get call builds a new FolderServiceImpl, so the service is not cached here.
 */
package com.e1c.g5rt.ans.core.folders.internal;

import dagger.internal.Factory;

public final class FolderServiceImpl_Factory implements Factory<FolderServiceImpl> {
  /**
   * The factory has no state, so one instance serves all callers.
   */
  private static final FolderServiceImpl_Factory INSTANCE = new FolderServiceImpl_Factory();

  public FolderServiceImpl createInstance() {
    return new FolderServiceImpl();
  }

  @Override
  public FolderServiceImpl get() {
    return createInstance();
  }

  public static FolderServiceImpl_Factory create() {
    return INSTANCE;
  }

  /** Proxies {@link FolderServiceImpl#FolderServiceImpl()}. */
  public static FolderServiceImpl newFolderServiceImpl() {
    return new FolderServiceImpl();
  }
}
