/*
 * Lets code outside LegalInfoActivity set the Retrofit client held in that activity's retrofit
 * field.
 */
package com.evrovia.allpointsrewards.view.legalInfoActivity;

import retrofit2.Retrofit;

public final class LegalInfoActivityAccessor {
    public static void setClient(LegalInfoActivity activity, Retrofit retrofitBuilder) {
        // Replaces any client already assigned, and a null argument is stored as it is.
        activity.retrofit = retrofitBuilder;
    }
}
