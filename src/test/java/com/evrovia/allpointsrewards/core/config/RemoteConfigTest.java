/*
 * Checks that the fetched remote configuration enables the Check In and Mobile Pay actions and the
 * first sidebar link, and that a second save of sidebar links replaces the first.
 */
package com.evrovia.allpointsrewards.core.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.NavigationView;
import android.view.MenuItem;
import com.evrovia.allpointsrewards.AppTest;
import com.evrovia.allpointsrewards.functional.option.Some;
import com.evrovia.riiser.R;
import io.realm.RealmList;
import org.junit.Test;

public class RemoteConfigTest extends AppTest {
    @Test
    public void fetchedConfigShowsCheckInMobilePayAndSidebarLinks() throws Exception {
        skipToDashboard();
        // Gives the configuration fetch time to finish before the dashboard texts are read.
        device.act("wait 2");
        assertTrue(device.texts().contains("[button_checkin] Check In"));
        assertTrue(device.texts().contains("[action_mobilePay] Mobile Pay"));

        device.act("tap Check In");
        device.act("back");
        // nav_url_0 is the first sidebar link slot in the drawer menu. The fetched configuration
        // must make it visible and titled Help.
        MenuItem link = ((NavigationView) device.top().findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_url_0);
        assertTrue(link.isVisible());
        assertEquals("Help", link.getTitle().toString());
    }

    @Test
    public void aLaterFetchedConfigReplacesTheSavedOne() {
        FeatureSettingsKt.saveSidebarLinks(new SidebarConfig(new RealmList<>(new SidebarLink("Help", "", "", ""))));
        FeatureSettingsKt.saveSidebarLinks(new SidebarConfig(new RealmList<>(new SidebarLink("FAQ", "", "", ""))));
        // The cast to Some expects a saved value. The label of the first link shows which of the
        // two saves remained.
        assertEquals("FAQ", ((Some<SidebarConfig>) FeatureSettingsKt.loadSidebarLinks().blockingGet()).getValue().getLinks().get(0).getLabel());
    }
}
