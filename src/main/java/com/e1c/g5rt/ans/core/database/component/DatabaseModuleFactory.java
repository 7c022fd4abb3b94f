/*
 * Public way to create a DatabaseModule from outside this package, since its constructor is
 * package-private.
 */
package com.e1c.g5rt.ans.core.database.component;

public final class DatabaseModuleFactory {
  private DatabaseModuleFactory() {}

  public static DatabaseModule createModule() {
    return new DatabaseModule();
  }
}
