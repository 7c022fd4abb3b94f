/*
 * Gives the injector G5AdaptersModule objects. The factory is one shared instance, while get,
 * newModule and createModule each construct a fresh module.
 */
package com.e1c.g5rt.ans.core.database.internal.adapters.g5;

import dagger.internal.Factory;

public final class G5AdaptersModuleFactory implements Factory<G5AdaptersModule> {
  private static final G5AdaptersModuleFactory INSTANCE = new G5AdaptersModuleFactory();

  @Override
  public G5AdaptersModule get() {
    return newModule();
  }

  public G5AdaptersModule newModule() {
    return new G5AdaptersModule();
  }

  public static G5AdaptersModuleFactory getInstance() {
    return INSTANCE;
  }

  public static G5AdaptersModule createModule() {
    return new G5AdaptersModule();
  }
}
