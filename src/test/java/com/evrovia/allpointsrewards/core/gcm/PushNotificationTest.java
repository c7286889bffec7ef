/*
 * Sends simulated pushes through the test device after skipping to the dashboard. It checks the
 * title and text of the shown notification and which detail screen a tap opens for a deal and for
 * a place.
 */
package com.evrovia.allpointsrewards.core.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import com.evrovia.allpointsrewards.AppTest;
import com.evrovia.allpointsrewards.view.launcher.DealDetailScreen;
import com.evrovia.allpointsrewards.view.launcher.PlacesDetailScreen;
import org.junit.Test;

public class PushNotificationTest extends AppTest {
    @Test
    public void pushShowsNotificationAndTapOpensScreenOfItsEntityType() throws Exception {
        skipToDashboard();
        device.act("location 41.8853 -87.6167");
        device.act("push EntityType=Deal EntityId=201 title=Coffee mp_message=50c_off_today");
        Notification n = device.notifications().get(0);
        assertEquals("Coffee", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The mp_message given as 50c_off_today in the push command is expected with spaces in the
        // notification text.
        assertEquals("50c off today", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        device.act("notification 0");
        // Opening the deal raises a permission prompt. Answering it with allow leaves the deal
        // detail on top.
        assertEquals(DealDetailScreen.class, device.act("allow").getClass());
        assertTrue(device.texts().contains("[txtDealName] 50c off any coffee"));

        device.act("push EntityType=PlaceDetails EntityId=101 val=Near_you");
        // The first notification stays, so the place notification is at index 1.
        assertEquals(2, device.notifications().size());
        assertEquals(PlacesDetailScreen.class, device.act("notification 1").getClass());
        assertTrue(device.texts().contains("[txtPlacesName] Evrovia Fuel Lakeshore"));
    }
}
