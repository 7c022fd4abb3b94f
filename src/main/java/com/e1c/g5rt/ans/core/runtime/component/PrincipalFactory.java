/*
 * Supplies the principal to Dagger from RuntimeModule rather than RuntimeComponentModule; every
 * get() re-reads the module, and a null principal raises a NullPointerException with the message
 * below.
 */
package com.e1c.g5rt.ans.core.runtime.component;

import com.e1c.g5rt.appengine.core.variant.shared.identity.IPrincipal;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class PrincipalFactory implements Factory<IPrincipal> {
  private final RuntimeModule module;

  public PrincipalFactory(RuntimeModule module) {
    this.module = module;
  }

  @Override
  public IPrincipal get() {
    return providePrincipal(module);
  }

  public static PrincipalFactory create(RuntimeModule module) {
    return new PrincipalFactory(module);
  }

  // RuntimeModule returns its stored principal as is, so this check is what rejects a module built
  // with null.
  public static IPrincipal providePrincipal(RuntimeModule instance) {
    return Preconditions.checkNotNull(instance.providePrincipal(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
