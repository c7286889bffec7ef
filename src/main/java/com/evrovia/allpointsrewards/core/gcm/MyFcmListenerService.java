/*
 * Receives each incoming Firebase Cloud Messaging message and passes only its data map to
 * NotificationHelper, which builds and posts the notification.
 */
package com.evrovia.allpointsrewards.core.gcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Service to handle notifications
 */

public class MyFcmListenerService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> messageData =  remoteMessage.getData();

        NotificationHelper.showNotification(getBaseContext(), messageData);
    }
}
