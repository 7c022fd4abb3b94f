/*
 * Builds AuthHttpHandler instances for Dagger from a Provider of AllowedUsersService. get() asks
 * the provider again on each call and wraps the result in a new handler. newInstance builds a
 * handler directly from a service the caller already has.
 */
package com.e1c.g5rt.ans.core.auth.http;

import com.e1c.g5rt.ans.core.auth.api.AllowedUsersService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AuthHttpHandler_Factory implements Factory<AuthHttpHandler> {
  private final Provider<AllowedUsersService> provider;

  public AuthHttpHandler_Factory(Provider<AllowedUsersService> provider) {
    this.provider = provider;
  }

  @Override
  public AuthHttpHandler get() {
    return newInstance(provider.get());
  }

  public static AuthHttpHandler_Factory create(Provider<AllowedUsersService> provider) {
    return new AuthHttpHandler_Factory(provider);
  }

  public static AuthHttpHandler newInstance(AllowedUsersService authService) {
    return new AuthHttpHandler(authService);
  }
}
