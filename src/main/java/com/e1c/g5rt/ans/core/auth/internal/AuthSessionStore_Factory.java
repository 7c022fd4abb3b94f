/*
 * Builds AuthSessionStore instances for Dagger. Each get() call takes the IPrincipal from the
 * Provider and returns a new store. newInstance builds a store from a given principal.
 */
package com.e1c.g5rt.ans.core.auth.internal;

import com.e1c.g5rt.appengine.core.variant.shared.identity.IPrincipal;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AuthSessionStore_Factory implements Factory<AuthSessionStore> {
  private final Provider<IPrincipal> provider;

  public AuthSessionStore_Factory(Provider<IPrincipal> provider) {
    this.provider = provider;
  }

  @Override
  public AuthSessionStore get() {
    return newInstance(provider.get());
  }

  public static AuthSessionStore_Factory create(Provider<IPrincipal> provider) {
    return new AuthSessionStore_Factory(provider);
  }

  public static AuthSessionStore newInstance(IPrincipal principal) {
    return new AuthSessionStore(principal);
  }
}
