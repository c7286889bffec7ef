package com.evrovia.allpointsrewards.view.checkInScreen;

import retrofit2.Retrofit;

/**
 * Lives in the activity's package so the injector can set its retrofit field.
 */
public final class CheckInFieldSetter {
    public static void setCall(CheckInActivity activity, Retrofit retrofit) {
        activity.retrofit = retrofit;
    }
}
