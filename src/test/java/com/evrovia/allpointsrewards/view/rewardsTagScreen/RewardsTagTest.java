/*
 * Walks a signed-in session at LAKESHORE through the reward ID screen from the Rewards drawer
 * entry. The seeded ID loads and is refused on submit. Two new IDs are added and one entry is
 * deleted before the update succeeds. The screen is then reopened to check that both added IDs
 * were kept, so the delete tap must remove neither.
 */
package com.evrovia.allpointsrewards.view.rewardsTagScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evrovia.allpointsrewards.view.launcher.RewardListActivity;
import com.evrovia.allpointsrewards.view.launcher.SignedInTest;
import org.junit.Test;

/** Reward tags: the loyalty ids load, a bad id is refused, then edited, added, deleted and submitted. */
public class RewardsTagTest extends SignedInTest {
    @Test
    public void tagsLoadAreValidatedEditedAddedDeletedAndSubmitted() throws Exception {
        logInAt(LAKESHORE);
        drawer("Rewards");
        device.act("menu action_reward_id");
        assertEquals(RewardsTagActivity.class, device.top().getClass());
        assertTrue(device.texts().contains("[tagIdField] 4400123456"));
        device.act("menu tagSubmit");
        // The refused submit leaves the screen open behind the dialog, so the same screen is
        // edited after OK.
        assertTrue(device.texts().contains("Reward ID not available"));
        device.act("tap OK");
        device.act("type tagIdField C12X34");
        device.act("tap addTagButton");
        device.act("type tagIdField C56X78");
        device.act("tap addTagButton");
        device.act("tap delete");
        device.act("menu tagSubmit");
        // The visible texts are the failure message, so a failing run shows what was on screen.
        assertTrue(device.texts().toString(), device.texts().contains("Your profile has been updated"));
        device.act("tap OK");
        assertEquals(RewardListActivity.class, device.top().getClass());
        device.act("menu action_reward_id");
        assertTrue(device.texts().toString(), device.texts().containsAll(java.util.List.of("[tagIdField] C56X78", "[tagIdField] C12X34")));
    }
}
