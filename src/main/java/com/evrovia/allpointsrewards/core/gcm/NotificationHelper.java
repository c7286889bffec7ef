/*
 * Turns a push message's string map into a posted Android notification. showNotification reads the
 * title, message, image, priority and importance keys, falling back when they are missing. It then
 * makes sure the "default" channel exists and takes a fresh id from the preference-backed
 * NotificationIdGenerator. Last, it builds the notification with a tap action from
 * buildContentIntent. The same id serves as the notification id and as the PendingIntent request
 * code, so each notification keeps its own tap target and extras. When imageUrl is set, the image
 * is downloaded synchronously, so callers must run off the main thread.
 */
package com.evrovia.allpointsrewards.core.gcm;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;

import com.evrovia.allpointsrewards.core.utility.CommonUtils;
import com.evrovia.allpointsrewards.view.catalogRewardDetail.RewardDetailActivity;
import com.evrovia.allpointsrewards.view.launcher.DealDetailScreen;
import com.evrovia.allpointsrewards.view.launcher.MyDashboardScreen;
import com.evrovia.allpointsrewards.view.launcher.MyRewardsDetailsScreen;
import com.evrovia.allpointsrewards.view.launcher.PlacesDetailScreen;
import com.evrovia.riiser.R;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

class NotificationHelper {

    /**
     * Expects a non-null map, but every key is optional. Example: {"val":"Points added"} with no
     * title gives the message "Points added" and the ticker "Points added". It also gives no
     * content title, priority 0, default importance and the dashboard as the tap target.
     */
    static void showNotification(Context context, Map<String, String> messageData) {
        String title = messageData.get("title");
        if (title != null && title.isEmpty()) title = null;
        // The content title stays null when missing; only the ticker falls back to the message
        String contentTitle = title;
        // mp_message wins over val. An empty mp_message counts as missing, so val is tried next.
        String message = messageData.get("mp_message");
        if (message == null || message.isEmpty()) {
            message = messageData.get("val");
        }
        if (message == null || message.isEmpty()) message = "";
        if (title == null) title = message;

        String imageUrl = messageData.get("imageUrl");

        String priority = messageData.get("priority");
        if (priority == null || priority.isEmpty()) priority = "DEFAULT";

        String importance = messageData.get("importance");
        if (importance == null || importance.isEmpty()) importance = "DEFAULT";
        // On Android 8.0 and later the channel must exist before posting. Its id "default" must
        // match the one passed to the builder below.
        ensureNotificationChannel(context, importance);

        // Taken before the builder because buildContentIntent also uses it as the PendingIntent
        // request code.
        int id = NotificationIdGenerator.nextId(context);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "default")
                .setColor(ContextCompat.getColor(context, R.color.toolbar)) // small icon background color
                .setTicker(title) // Ticker
                .setSmallIcon(CommonUtils.getNotificationIcon())
                .setContentTitle((CharSequence) contentTitle)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(buildContentIntent(context, messageData, contentTitle, message, id))
                .setDefaults(-1);

        Bitmap iconBitmap = null;
        if (imageUrl != null && !imageUrl.isEmpty()) {
            try {
                // get() blocks the calling thread until the image is downloaded and decoded. On
                // IOException the bitmap stays null and the text style below is used instead.
                iconBitmap = Picasso.get().load(imageUrl).get();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // With a picture, the message becomes the summary under the image. Without one, the full
        // message can expand as big text.
        if (iconBitmap != null) {
            mBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                    .setSummaryText(message)
                    .bigPicture(iconBitmap)
            );
        } else {
            mBuilder.setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(message)
            );
        }

        // The values match NotificationCompat's PRIORITY_MIN to PRIORITY_MAX (-2 to 2). Matching
        // ignores case, so "high" gives 1. A value such as "urgent" matches no case and keeps 0.
        int priorityValue = 0;
        switch (priority.toUpperCase()) {
            case "DEFAULT":
                priorityValue = 0;
                break;
            case "HIGH":
                priorityValue = 1;
                break;
            case "MAX":
                priorityValue = 2;
                break;
            case "LOW":
                priorityValue = -1;
                break;
            case "MIN":
                priorityValue = -2;
                break;
        }
        mBuilder.setPriority(priorityValue);

        NotificationManagerCompat.from(context).notify(id, mBuilder.build());
    }

    private static void ensureNotificationChannel(Context context, String importance) {
        // Notification channels exist only from API 26, so older versions return at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        // Matching ignores case. Any unrecognized value, including "MAX", keeps
        // IMPORTANCE_DEFAULT.
        int channelImportance = NotificationManager.IMPORTANCE_DEFAULT;
        switch (importance.toUpperCase()) {
            case "NONE":
                channelImportance = NotificationManager.IMPORTANCE_NONE;
                break;
            case "DEFAULT":
                channelImportance = NotificationManager.IMPORTANCE_DEFAULT;
                break;
            case "HIGH":
                channelImportance = NotificationManager.IMPORTANCE_HIGH;
                break;
            case "LOW":
                channelImportance = NotificationManager.IMPORTANCE_LOW;
                break;
            case "MIN":
                channelImportance = NotificationManager.IMPORTANCE_MIN;
                break;
        }

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses the same "default" id as the builder in showNotification. The user-visible name
        // comes from the app_name string.
        NotificationChannel channel = new NotificationChannel("default", context.getString(R.string.app_name), channelImportance);
        channel.enableLights(true);
        channel.setLightColor(ContextCompat.getColor(context, R.color.toolbar));
        channel.enableVibration(true);
        // getSystemService can return null, and then no channel is created.
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Chooses the target screen from EntityType and wraps it in a back stack. A missing EntityId
     * becomes "0" and a missing Service becomes "ONISVC". A missing or unknown EntityType leads to
     * the dashboard.
     */
    private static PendingIntent buildContentIntent(Context context, Map<String, String> messageData, String title, String message, int id) {
        String entityId = messageData.get("EntityId");
        if (entityId == null) entityId = "0";
        String serviceId = messageData.get("Service");
        if (serviceId == null) serviceId = "ONISVC";

        String entityType = messageData.get("EntityType");
        if (entityType == null) {
            entityType = "";
        } else {
            // Lowercased so the cases below match whatever casing the sender used, e.g.
            // "PlaceDetails" becomes "placedetails".
            entityType = entityType.toLowerCase();
        }

        Intent notificationIntent;
        switch (entityType) {
            case "deal":
                notificationIntent = new Intent(context, DealDetailScreen.class).putExtra("dealId", entityId);
                break;
            case "rewarddetails":
                // Example: EntityType "RewardDetails" with Service "API2" opens
                // RewardDetailActivity. Any other service, including the "ONISVC" default, opens
                // MyRewardsDetailsScreen with InfoID "4".
                if (serviceId.equalsIgnoreCase("api2")) {
                    notificationIntent = new Intent(context, RewardDetailActivity.class).putExtra("rewardId", entityId);
                } else {
                    notificationIntent = new Intent(context, MyRewardsDetailsScreen.class).putExtra("rewardId", entityId).putExtra("InfoID", "4");
                }
                break;
            case "placedetails":
                notificationIntent = new Intent(context, PlacesDetailScreen.class).putExtra("placeId", entityId);
                break;
            default:
                // The MAIN action and LAUNCHER category make this intent match a normal launcher
                // start of the dashboard.
                notificationIntent = new Intent(context, MyDashboardScreen.class).putExtra("navigateToDashboard", true).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        }

        // addNextIntentWithParentStack puts the target's declared parent activities beneath it, so
        // Back leads into the app. Because the request code is the per-notification id,
        // FLAG_UPDATE_CURRENT only refreshes extras on this notification's own PendingIntent.
        return TaskStackBuilder.create(context)
                .addNextIntentWithParentStack(
                        notificationIntent
                                .putExtra("fromNotificationClick", true)
                                .putExtra("notificationTitle", title)
                                .putExtra("notificationMessage", message)
                                .putExtra("isStackCleared", true)
                )
                .getPendingIntent(id, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Stores a counter in default SharedPreferences so ids keep rising across process restarts.
     * Example: a stored 7 returns 8 and stores 8. Past Integer.MAX_VALUE the increment wraps to
     * Integer.MIN_VALUE.
     */
    private static class NotificationIdGenerator {
        private static AtomicInteger idCounter;

        @SuppressLint("ApplySharedPref")
        public static int nextId(Context context) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Rebuilt from the stored value on every call, so the preference holds the real count,
            // not the AtomicInteger.
            idCounter = new AtomicInteger(prefs.getInt("notification_id", 0));
            int id = idCounter.incrementAndGet();
            // commit() writes synchronously, so the next call reads the new value. This is why the
            // ApplySharedPref lint warning is suppressed.
            prefs.edit().putInt("notification_id", id).commit();

            return id;
        }
    }
}
