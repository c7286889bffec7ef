/*
 * Checks the dashboard after logging in at Lakeshore. It covers the profile name, the tile counts,
 * the screen each tile opens, and the notification list, where a deleted item stays gone after
 * returning from another screen.
 */
package com.evrovia.allpointsrewards.view.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import com.evrovia.riiser.R;
import org.junit.Test;

public class DashboardTest extends SignedInTest {
    @Test
    public void tilesShowTheAccountsCountsAndOpenTheirScreens() throws Exception {
        logInAt(LAKESHORE);
        assertTrue(device.texts().contains("[textView_profileName] Jane"));
        assertTrue(device.texts().containsAll(java.util.List.of("[scrollcount_textView] 45", "[scrolltext_textview] Favorite Deals")));

        device.act("tap Favorite Deals");
        assertEquals(DealsFragmentActivity.class, device.top().getClass());
        // Favorite Deals opens the deals pager on its third page, index 2.
        assertEquals(2, ((ViewPager) device.top().findViewById(R.id.view_pager)).getCurrentItem());
        device.act("back");
        assertEquals(PlacesFragmentActivity.class, device.act("tap Favorite Places").getClass());
        device.act("back");
        assertEquals(MyRewardsDetailsScreen.class, device.act("tap Reward Points").getClass());
    }

    @Test
    public void notificationsAreListedDeletedAndOpened() throws Exception {
        logInAt(LAKESHORE);
        assertTrue(device.texts().contains("[notificationTitleTV] Welcome to Evrovia Rewards"));

        // The first delete button removes the coffee-deal notification.
        device.act("tap delete");
        assertFalse(device.texts().contains("[notificationTitleTV] New deal: 50c off any coffee"));
        // Tapping the welcome notification opens the reward list.
        assertEquals(RewardListActivity.class, device.act("tap Welcome to Evrovia Rewards").getClass());
        device.act("back");
        assertTrue(device.texts().contains("[notificationTitleTV] You earned: Free coffee"));
        // After back, the list is shown again and the deleted item must still be absent.
        assertFalse("deleted on the server", device.texts().contains("[notificationTitleTV] New deal: 50c off any coffee"));
    }
}
