/*
 * Stateless factory: create always returns the single shared factory instance, while get and
 * newInstance build a new StaticDocsHandler on each call.
 */
package com.e1c.g5rt.ans.core.runtime.http;

import dagger.internal.Factory;

public final class StaticDocsHandlerFactory implements Factory<StaticDocsHandler> {
  private static final StaticDocsHandlerFactory INSTANCE = new StaticDocsHandlerFactory();

  @Override
  public StaticDocsHandler get() {
    return newInstance();
  }

  public static StaticDocsHandlerFactory create() {
    return INSTANCE;
  }

  public static StaticDocsHandler newInstance() {
    return new StaticDocsHandler();
  }
}
