package com.evrovia.allpointsrewards.view.changePasswordScreen;

import retrofit2.Retrofit;

/**
 * Lives in the activity's package so the injector can set its retrofit field.
 */
public final class ChangePasswordFieldSetter {
    public static void setCall(ChangePasswordActivity activity, Retrofit retrofit) {
        activity.retrofit = retrofit;
    }
}
