/*
 * Opens the points catalog reward while signed in at Lakeshore and claims two of its items. The
 * road atlas needs external fulfilment: the profile address is shown for confirmation, then a
 * shipping alert. The coffee reward is selected into the user's rewards.
 */
package com.evrovia.allpointsrewards.view.catalogRewardDetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evrovia.allpointsrewards.view.launcher.NewRewardActivity;
import com.evrovia.allpointsrewards.view.launcher.RewardListActivity;
import org.junit.Test;

/** The catalog reward: the external-fulfilment and loyalty-reward claims (25 + 20 of the 45 points). */
public class CatalogRewardTest extends CatalogSignedInTest {
    @Test
    public void externalFulfilmentConfirmsTheProfileAndPostsTheClaim() throws Exception {
        openCatalog();
        device.act("tap view_reward_button");
        claim("Road atlas");
        // The full text list is passed as the assert message, so a failure shows what the
        // confirmation screen displayed.
        assertTrue(device.texts().toString(), device.texts().toString().contains("Chicago, IL 60601"));
        device.act("tap Continue");
        device.act("tap Claim Now");
        device.act("wait 1");
        assertTrue(device.texts().toString(), device.texts().contains("[alertTitle] Your order is on its way"));
        // The alert names the item and the address and e-mail from the signed-in profile.
        assertTrue(device.texts().contains("We will ship Road atlas to 12 Elm St, 60601 and e-mail jane.doe@example.com."));
    }

    @Test
    public void loyaltyRewardIsSelectedIntoMyRewards() throws Exception {
        openCatalog();
        device.act("tap view_reward_button");
        claim("Free coffee reward");
        device.act("tap Select");
        device.act("wait 2");
        // Either rewards screen may be on top after selection, so both are accepted.
        assertTrue(device.top() instanceof NewRewardActivity || device.top() instanceof RewardListActivity);
    }
}
