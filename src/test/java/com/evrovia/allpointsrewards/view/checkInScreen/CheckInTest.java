/*
 * Checks in at places listed for a device location near Lakeshore. A place within its radius adds
 * its points and updates the dashboard count. A place out of range is refused with a distance
 * message, and the check-in screen closes.
 */
package com.evrovia.allpointsrewards.view.checkInScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evrovia.allpointsrewards.view.launcher.MyDashboardScreen;
import com.evrovia.allpointsrewards.view.launcher.SignedInTest;
import org.junit.Test;

public class CheckInTest extends SignedInTest {
    @Test
    public void checkingInNearAPlaceAddsItsPoints() throws Exception {
        logInAt("41.8853 -87.6167");
        assertEquals(CheckInActivity.class, device.act("tap Check In").getClass());
        assertTrue(device.texts().contains("[fuelText] $3.59"));

        device.act("tap Evrovia Fuel Lakeshore");
        // Ten points on top of the account's 45 give 55.
        assertTrue(device.texts().contains("You got 10 points at Evrovia Fuel Lakeshore. You have 55 points."));
        device.act("tap OK");
        assertEquals(MyDashboardScreen.class, device.act("back").getClass());
        // The dashboard's points tile shows the new total after returning.
        assertTrue(device.texts().contains("[scrollcount_textView] 55"));
    }

    @Test
    public void aPlaceOutsideItsRadiusIsRefusedAndTheScreenCloses() throws Exception {
        logInAt("41.8853 -87.6167");
        device.act("tap Check In");
        device.act("tap Corner Bean Cafe");
        // Only part of the refusal is matched, since the distance it reports depends on the
        // coordinates.
        assertTrue(device.texts().stream().anyMatch(t -> t.contains("from Corner Bean Cafe. Move within")));
        assertEquals(MyDashboardScreen.class, device.act("tap OK").getClass());
    }
}
