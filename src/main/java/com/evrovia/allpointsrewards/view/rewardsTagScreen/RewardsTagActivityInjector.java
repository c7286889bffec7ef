package com.evrovia.allpointsrewards.view.rewardsTagScreen;

import retrofit2.Retrofit;

/**
 * Lives in the activity's package so the injector can set its retrofit field.
 */
public final class RewardsTagActivityInjector {
    public static void injectRetrofit(RewardsTagActivity activity, Retrofit retrofit) {
        activity.retrofit = retrofit;
    }
}
