/*
 * Logs in at the Lakeshore position, then opens each drawer item in turn, checks the screen it
 * lands on and goes back to the dashboard before the next one. The LinkedHashMap keeps insertion
 * order, so the items are tried in the order they are put.
 */
package com.evrovia.allpointsrewards.view.launcher;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.MobilePayActivity;
import com.evrovia.allpointsrewards.view.registrationScreen.RegisterActivity;
import com.evrovia.allpointsrewards.view.settingsScreen.SettingsActivity;
import com.evrovia.allpointsrewards.view.webViewActivity.WebViewActivity;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.Test;

public class DrawerTest extends SignedInTest {
    @Test
    public void everyDrawerItemAndSidebarLinkOpensItsScreen() throws Exception {
        logInAt(LAKESHORE);
        Map<String, Class<? extends Activity>> items = new LinkedHashMap<>();
        items.put("Home", MyDashboardScreen.class);
        items.put("Deals", DealsFragmentActivity.class);
        items.put("Places", PlacesFragmentActivity.class);
        items.put("Rewards", RewardListActivity.class);
        items.put("Mobile Pay", MobilePayActivity.class);
        items.put("Settings", SettingsActivity.class);
        items.put("Sign Up or Log In", RegisterActivity.class);
        items.put("Help", WebViewActivity.class);
        for (Map.Entry<String, Class<? extends Activity>> item : items.entrySet()) {
            drawer(item.getKey());
            // The label is the assert message, so a failure names the drawer item that opened the
            // wrong screen.
            assertEquals(item.getKey(), item.getValue(), device.top().getClass());
            device.act("back");
            // Each pass must end on MyDashboardScreen, because drawer() looks up the drawer layout
            // on whatever screen is on top.
            assertEquals(MyDashboardScreen.class, device.top().getClass());
        }
    }
}
