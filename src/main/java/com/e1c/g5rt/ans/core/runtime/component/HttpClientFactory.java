/*
 * Supplies the HTTP client kept in RuntimeComponentModule to Dagger, re-reading it on each get();
 * a null client fails fast with a NullPointerException instead of being injected.
 */
package com.e1c.g5rt.ans.core.runtime.component;

import com.e1c.g5rt.appliedobjects.httpclient.api.IHttpClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class HttpClientFactory implements Factory<IHttpClient> {
  private final RuntimeComponentModule module;

  public HttpClientFactory(RuntimeComponentModule module) {
    this.module = module;
  }

  @Override
  public IHttpClient get() {
    return provideHttpClient(module);
  }

  public static HttpClientFactory create(RuntimeComponentModule module) {
    return new HttpClientFactory(module);
  }

  // create only wraps a module; this method is the one place where the null check runs.
  public static IHttpClient provideHttpClient(RuntimeComponentModule instance) {
    return Preconditions.checkNotNull(instance.provideHttpClient(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
