/*
 * Builds UiLogHandler from an AuthManager provider. get delegates to newHandler, which asks the
 * provider again on each call, while newInstance takes the AuthManager directly.
 */
package com.e1c.g5rt.ans.core.runtime.http;

import com.e1c.g5rt.ans.core.auth.api.AuthManager;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings("all")
public final class UiLogHandlerFactory implements Factory<UiLogHandler> {
  private final Provider<AuthManager> authContextProvider;

  public UiLogHandlerFactory(final Provider<AuthManager> authContextProvider) {
    this.authContextProvider = authContextProvider;
  }

  public UiLogHandler newHandler() {
    return new UiLogHandler(authContextProvider.get());
  }

  public static UiLogHandlerFactory create(final Provider<AuthManager> authContextProvider) {
    return new UiLogHandlerFactory(authContextProvider);
  }

  /**
   * Used when an AuthManager is already at hand; no provider is asked.
   */
  public static UiLogHandler newInstance(final AuthManager authContext) {
    return new UiLogHandler(authContext);
  }

  @Override
  public UiLogHandler get() {
    return newHandler();
  }
}
