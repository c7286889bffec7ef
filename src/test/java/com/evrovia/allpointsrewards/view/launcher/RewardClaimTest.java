/*
 * Logs in at the Lakeshore position, opens Free coffee from the rewards list, claims it and checks
 * that the claim screen's countdown text changes over time.
 */
package com.evrovia.allpointsrewards.view.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Claiming an earned reward near its store: the radius check passes, ClaimReward answers, the coupon counts down. */
public class RewardClaimTest extends SignedInTest {
    @Test
    public void claimNearTheStoreShowsTheCouponCountingDown() throws Exception {
        logInAt(LAKESHORE);
        drawer("Rewards");
        device.act("wait 2");
        device.act("tap Free coffee");
        device.act("tap btnRewardsDetailClaimIt");
        assertEquals(ClaimItScreen.class, device.top().getClass());
        assertTrue(device.texts().contains("[txtDealValueDescrption] Free coffee"));
        // The first countdown text starting with "04:" is kept; orElseThrow fails the test if none
        // shows.
        String first = device.texts().stream().filter(t -> t.startsWith("[countdownTimertxtView] 04:")).findFirst().orElseThrow();
        device.act("wait 3");
        // Three seconds later that exact text must be gone, which shows the timer ticks.
        assertTrue(!device.texts().contains(first));
    }
}
