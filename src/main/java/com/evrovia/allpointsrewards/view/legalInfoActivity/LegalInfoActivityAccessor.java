package com.evrovia.allpointsrewards.view.legalInfoActivity;

import retrofit2.m;

/**
 * Lives in the activity's package so it can set its non-private retrofit field.
 */
public final class LegalInfoActivityAccessor {
    public static void setClient(LegalInfoActivity activity, m retrofitBuilder) {
        activity.retrofit = retrofitBuilder;
    }
}
