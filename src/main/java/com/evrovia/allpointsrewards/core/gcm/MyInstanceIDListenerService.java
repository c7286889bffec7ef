/*
 * Responds when Firebase issues a new instance ID token by logging the event and asking
 * PushNotificationTokenService to resync the push token.
 */
package com.evrovia.allpointsrewards.core.gcm;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceIdService;
import com.evrovia.allpointsrewards.model.PushNotificationTokenService;

public class MyInstanceIDListenerService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        Log.e(MyInstanceIDListenerService.class.getSimpleName(), "PushToken: onTokenRefresh()");
        PushNotificationTokenService.Companion.resync(this);
    }
}
