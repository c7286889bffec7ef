/*
 * Adapts ApiClientFactory.createHttpClient to Dagger's Factory. Each get call asks the module for
 * a new client, and a null result throws NullPointerException. Any caching comes only from a
 * wrapping provider such as DoubleCheck.
 */
package com.evrovia.allpointsrewards.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import okhttp3.OkHttpClient;

public final class OkHttpClientFactory implements Factory<OkHttpClient> {
  private final ApiClientFactory module;

  public OkHttpClientFactory(ApiClientFactory module) {
    this.module = module;
  }

  @Override
  public OkHttpClient get() {
    return provideOkHttpClient();
  }

  public OkHttpClient provideOkHttpClient() {
    return Preconditions.checkNotNull(
        module.createHttpClient(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static OkHttpClientFactory create(ApiClientFactory module) {
    return new OkHttpClientFactory(module);
  }

}
