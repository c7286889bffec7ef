/*
 * Adapts ApiClientFactory.createRetrofit to Dagger's Factory, passing in an OkHttpClient taken
 * from the supplied provider. Each get call builds a new instance and rejects a null result with
 * NullPointerException.
 */
package com.evrovia.allpointsrewards.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public final class RetrofitFactory implements Factory<Retrofit> {
  private final ApiClientFactory module;

  private final Provider<OkHttpClient> okHttpClientProvider;


  public RetrofitFactory(ApiClientFactory module, Provider<OkHttpClient> okHttpClientProvider) {
    this.module = module;
    this.okHttpClientProvider = okHttpClientProvider;

  }

  @Override
  public Retrofit get() {
    return provideRetrofit();
  }

  /**
   * The client comes from the provider on every call, so with DaggerAppComponent's DoubleCheck
   * provider it is always the shared client.
   */
  public Retrofit provideRetrofit() {
    return Preconditions.checkNotNull(
        module.createRetrofit(okHttpClientProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static RetrofitFactory create(
          ApiClientFactory module,
          Provider<OkHttpClient> okHttpClientProvider )
   {
    return new RetrofitFactory(
            module,
            okHttpClientProvider);
  }

}
