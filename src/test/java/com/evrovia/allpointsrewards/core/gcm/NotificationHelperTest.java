/*
 * Calls the notification builder directly under Robolectric with a map of push data, then inspects
 * what the shadow notification manager recorded. open() builds the data, posts it, keeps the
 * newest notification in last, and returns the final intent saved in its PendingIntent. The tests
 * check the target activity and extras chosen by entity type and service, and that separate
 * notifications keep separate targets.
 */
package com.evrovia.allpointsrewards.core.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import com.evrovia.allpointsrewards.view.catalogRewardDetail.RewardDetailActivity;
import com.evrovia.allpointsrewards.view.launcher.MyDashboardScreen;
import com.evrovia.allpointsrewards.view.launcher.MyRewardsDetailsScreen;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Which screen a push opens: reward details by service, and the dashboard for anything else.
@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {
    /**
     * Newest notification posted by open(). Tests keep it to read its ticker text, or to hold an
     * earlier one while another is posted.
     */
    private Notification last;

    private Intent open(String... keyValues) {
        Map<String, String> data = new HashMap<>();
        // Pairs the varargs as key then value. An odd count throws on the missing value.
        for (int i = 0; i < keyValues.length; i += 2) data.put(keyValues[i], keyValues[i + 1]);
        Context app = RuntimeEnvironment.getApplication();
        NotificationHelper.showNotification(app, data);
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Takes the last entry of the shadow's list as the notification just posted.
        last = all.get(all.size() - 1);
        Intent[] intents = shadowOf(last.contentIntent).getSavedIntents();
        // The PendingIntent may carry several intents as a back stack. The last one is the screen
        // a tap lands on.
        return intents[intents.length - 1];
    }

    @Test
    public void rewardOpensByServiceAndUnknownTypesOpenTheDashboard() {
        // With Service API2, a RewardDetails push opens RewardDetailActivity. The next push, with
        // a lower-case type and no service, goes to MyRewardsDetailsScreen and passes its id as
        // rewardId.
        assertEquals(RewardDetailActivity.class.getName(), open("EntityType", "RewardDetails", "Service", "API2", "EntityId", "7").getComponent().getClassName());
        Intent reward = open("EntityType", "rewarddetails", "EntityId", "7");
        assertEquals(MyRewardsDetailsScreen.class.getName(), reward.getComponent().getClassName());
        assertEquals("7", reward.getStringExtra("rewardId"));

        // An unrecognised type falls back to the dashboard with navigateToDashboard set, and its
        // val becomes the ticker text.
        Intent other = open("EntityType", "Survey", "val", "Hi");
        assertEquals(MyDashboardScreen.class.getName(), other.getComponent().getClassName());
        assertTrue(other.getBooleanExtra("navigateToDashboard", false));
        assertEquals("Hi", last.tickerText.toString());
        // The three pushes in this test leave three notifications, so none replaced another.
        assertEquals(3, shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void eachNotificationOpensItsOwnItem() {
        open("EntityType", "Deal", "EntityId", "201");
        Notification first = last;
        // The second deal push must not overwrite the first notification's PendingIntent extras,
        // so the first still carries dealId 201.
        open("EntityType", "Deal", "EntityId", "202");
        Intent[] intents = shadowOf(first.contentIntent).getSavedIntents();
        assertEquals("201", intents[intents.length - 1].getStringExtra("dealId"));
    }
}
