/*
 * Dagger factory that supplies the IPrincipal from a RuntimeComponentModule. Both get and
 * providePrincipal route through the static checkedPrincipal, which asks the module on every call
 * and throws NullPointerException if it yields null.
 */
package com.e1c.g5rt.ans.core.runtime.component;

import com.e1c.g5rt.appengine.core.variant.shared.identity.IPrincipal;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class PrincipalFactory2 implements Factory<IPrincipal> {
  private final RuntimeComponentModule module;

  public PrincipalFactory2(RuntimeComponentModule module) {
    this.module = module;
  }

  @Override
  public IPrincipal get() {
    return providePrincipal();
  }

  public IPrincipal providePrincipal() {
    return checkedPrincipal(module);
  }

  public static PrincipalFactory2 create(RuntimeComponentModule module) {
    return new PrincipalFactory2(module);
  }

  /**
   * Nothing is cached here, so each call returns whatever the module gives at that moment.
   */
  public static IPrincipal checkedPrincipal(RuntimeComponentModule instance) {
    return Preconditions.checkNotNull(
        instance.providePrincipal(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
