/*
 * Checks the deal share menu and the rating prompt. openDeal ends on the coffee deal's detail
 * after skipping to the dashboard with a location near the store. Sharing by e-mail yields one
 * SetSMOAcknowledgement response recorded by Traffic. The Enjoying prompt appears when leaving the
 * twelfth view of the deal.
 */
package com.evrovia.allpointsrewards.core.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evrovia.allpointsrewards.AppTest;
import com.evrovia.allpointsrewards.core.Traffic;
import org.junit.Test;

public class ShareAndFeedbackTest extends AppTest {
    private void openDeal() throws Exception {
        skipToDashboard();
        for (String a : new String[]{"location 41.8853 -87.6167", "menu Deals", "allow", "tap 50c off any coffee"}) device.act(a);
    }

    @Test
    public void shareByEmailIsAcknowledgedAndFacebookGoesToItsSignIn() throws Exception {
        Traffic traffic = new Traffic();
        openDeal();
        device.act("menu action_share");
        assertTrue(device.texts().contains("[textView1] Twitter"));
        device.act("tap Email");
        device.act("wait 1");
        // Exactly one acknowledgement response is expected, with Success sent as the string true.
        assertEquals("[{\"Success\":\"true\",\"Message\":\"Thanks for sharing.\"}]", traffic.to("SetSMOAcknowledgement").toString());

        device.act("menu action_share");
        // Facebook sharing opens the Facebook sign-in activity.
        assertEquals("FacebookActivity", device.act("tap Facebook").getClass().getSimpleName());
    }

    @Test
    public void enjoyingPromptComesAfterTwelveDealViewsAndNeverAgainOnceAnswered() throws Exception {
        openDeal();
        // openDeal is view 1, and the loop makes views 2 to 12. Leaving views 1 to 11 must show no
        // prompt, while the back after view 12 below shows it.
        for (int i = 2; i <= 12; i++) {
            device.act("back");
            assertFalse(device.texts().contains("[alertTitle] Enjoying Loyalty Hub?"));
            device.act("tap 50c off any coffee");
        }
        device.act("back");
        assertTrue(device.texts().contains("[alertTitle] Enjoying Loyalty Hub?"));
        device.act("tap Yes!");
        // Yes! leads to a second question, and Never answers it. The thirteenth view then brings
        // no prompt back.
        device.act("tap Never");
        device.act("tap 50c off any coffee");
        device.act("back");
        assertFalse(device.texts().contains("[alertTitle] Enjoying Loyalty Hub?"));
    }
}
