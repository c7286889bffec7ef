package com.evrovia.allpointsrewards.view.claimScreen;

import retrofit2.Retrofit;

/**
 * Lives in the activity's package so the injector can set its retrofit field.
 */
public final class ClaimFieldSetter {
    public static void setCall(ClaimActivity activity, Retrofit retrofit) {
        activity.retrofit = retrofit;
    }
}
