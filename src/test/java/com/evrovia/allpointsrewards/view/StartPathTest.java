/*
 * Checks the start path: a fresh launch shows onboarding whose slides lead to the dashboard, and a
 * later launch opens the dashboard directly.
 */
package com.evrovia.allpointsrewards.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evrovia.allpointsrewards.AppTest;
import com.evrovia.allpointsrewards.view.launcher.MyDashboardScreen;
import com.evrovia.allpointsrewards.view.onboardingScreen.OnboardingActivity;
import org.junit.Test;

public class StartPathTest extends AppTest {
    @Test
    public void firstRunShowsSlidesThenDashboardAndLaterRunsGoStraightThere() throws Exception {
        assertEquals(OnboardingActivity.class, device.launch().getClass());
        // Two Next taps pass the slides, Get Started goes on, and Skip continues without logging
        // in.
        for (String action : new String[]{"tap Next", "tap Next", "tap Get Started", "tap Skip"}) device.act(action);
        assertEquals(MyDashboardScreen.class, device.top().getClass());
        assertTrue(device.texts().contains("[scrolltext_textview] Reward Points"));

        device.act("back");
        // A second launch after the first run must skip onboarding and open the dashboard.
        assertEquals(MyDashboardScreen.class, new device.Device(false).launch().getClass());
    }
}
