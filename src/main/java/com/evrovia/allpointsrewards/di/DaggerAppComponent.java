/*
 * Builds the app's dependency graph from an ApiClientFactory and hands the resulting Retrofit to
 * five activities. The Builder must receive the module before build; build then creates the
 * component and wires two memoizing providers, one for OkHttpClient and one for a Retrofit built
 * on that client. Each inject method writes the shared Retrofit into its activity through a static
 * setter class. getRetrofit and getHttpClient expose the same cached objects.
 */
package com.evrovia.allpointsrewards.di;

import com.evrovia.allpointsrewards.view.changePasswordScreen.ChangePasswordActivity;
import com.evrovia.allpointsrewards.view.changePasswordScreen.ChangePasswordFieldSetter;
import com.evrovia.allpointsrewards.view.checkInScreen.CheckInActivity;
import com.evrovia.allpointsrewards.view.checkInScreen.CheckInFieldSetter;
import com.evrovia.allpointsrewards.view.claimScreen.ClaimActivity;
import com.evrovia.allpointsrewards.view.claimScreen.ClaimFieldSetter;
import com.evrovia.allpointsrewards.view.legalInfoActivity.LegalInfoActivity;
import com.evrovia.allpointsrewards.view.legalInfoActivity.LegalInfoActivityAccessor;
import com.evrovia.allpointsrewards.view.rewardsTagScreen.RewardsTagActivity;
import com.evrovia.allpointsrewards.view.rewardsTagScreen.RewardsTagActivityInjector;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public final class DaggerAppComponent implements AppComponent {
  private Provider<OkHttpClient> okHttpClientProvider;

  private Provider<Retrofit> retrofitProvider;



  /**
   * Entry point for constructing the component: call appModule, then build.
   */
  public static Builder primaryPayment() {
    return new Builder();
  }

  private DaggerAppComponent(Builder builder) {
    initialize(builder);
  }

  private void initialize(final Builder builder) {

    // DoubleCheck makes the provider call the factory once and then keep returning that same
    // object, giving one client per component.
    this.okHttpClientProvider =
        DoubleCheck.provider(OkHttpClientFactory.create(builder.appModule));

    // This must come after the client provider, because RetrofitFactory receives it. The Retrofit
    // is therefore built on the same cached client that getHttpClient returns.
    this.retrofitProvider =
        DoubleCheck.provider(RetrofitFactory.create(builder.appModule, okHttpClientProvider));

  }

  @Override
  public void inject(ClaimActivity arg0) {
    injectClaimActivity(arg0);
  }


  @Override
  public void inject(LegalInfoActivity arg0) {
    injectLegalInfoActivity(arg0);
  }


  @Override
  public void inject(RewardsTagActivity arg0) {
    injectRewardsTagActivity(arg0);
  }


  @Override
  public void inject(ChangePasswordActivity arg0) {
    injectChangePasswordActivity(arg0);
  }


  @Override
  public void inject(CheckInActivity arg0) {
    injectCheckInActivity(arg0);
  }

  @Override
  public Retrofit getRetrofit() {
      return retrofitProvider.get();
  }
  @Override
  public OkHttpClient getHttpClient() {
      return okHttpClientProvider.get();
  }
  /**
   * Every injected activity gets the same Retrofit object, which is built on first use.
   */
  private ClaimActivity injectClaimActivity(ClaimActivity instance) {
    ClaimFieldSetter.setCall(instance, retrofitProvider.get());
    return instance;
  }

  private LegalInfoActivity injectLegalInfoActivity(LegalInfoActivity instance) {
    LegalInfoActivityAccessor.setClient(instance, retrofitProvider.get());
    return instance;
  }

  private RewardsTagActivity injectRewardsTagActivity(RewardsTagActivity instance) {
    RewardsTagActivityInjector.injectRetrofit(instance, retrofitProvider.get());
    return instance;
  }

  private ChangePasswordActivity injectChangePasswordActivity(ChangePasswordActivity instance) {
    ChangePasswordFieldSetter.setCall(instance, retrofitProvider.get());
    return instance;
  }

  private CheckInActivity injectCheckInActivity(CheckInActivity instance) {
    CheckInFieldSetter.setCall(instance, retrofitProvider.get());
    return instance;
  }

  public static final class Builder {
    private ApiClientFactory appModule;

    private Builder() {}


    public AppComponent build() {
      // A missing module fails here with IllegalStateException, rather than later when a factory
      // would call it.
      if (appModule == null) {
        throw new IllegalStateException(ApiClientFactory.class.getCanonicalName() + " must be set");
      }
      return new DaggerAppComponent(this);
    }

    public Builder appModule(ApiClientFactory module) {
      // A null module throws NullPointerException immediately.
      this.appModule = Preconditions.checkNotNull(module);
      return this;
    }

  }

}
