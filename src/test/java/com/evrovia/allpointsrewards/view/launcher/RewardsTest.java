/*
 * Logs in at a given position, opens Rewards from the drawer and checks the single-program list, a
 * reward's detail actions, the claim refusal far from the store, and the rewards reached from a
 * place's detail. openRewards holds the login, drawer step and two-second wait that three tests
 * start with.
 */
package com.evrovia.allpointsrewards.view.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import com.evrovia.allpointsrewards.view.feedback.FeedbackActivity;
import com.evrovia.riiser.R;
import org.junit.Test;

/** Reward programs, the reward lists, a reward's detail with share, feedback and video, and the radius refusal. */
public class RewardsTest extends SignedInTest {
    private void openRewards(String at) throws Exception {
        logInAt(at);
        drawer("Rewards");
        device.act("wait 2");
    }

    @Test
    public void theOneProgramGoesStraightToItsListWithMyAndAllRewards() throws Exception {
        openRewards(LAKESHORE);
        // With one program the drawer item must land on RewardListActivity itself, not on the
        // program list.
        assertEquals(RewardListActivity.class, device.top().getClass());
        assertTrue(device.texts().contains("[reward_caption] Expires 2030-12-31"));
        assertTrue(device.texts().contains("[reward_title] Points catalog"));
    }

    @Test
    public void rewardDetailSharesSendsFeedbackAndPlaysItsVideo() throws Exception {
        openRewards(LAKESHORE);
        device.act("tap Free coffee");
        assertEquals(MyRewardsDetailsScreen.class, device.top().getClass());
        assertTrue(device.texts().contains("[title] 2 participating locations"));
        // Share opens the chooser; picking Email and then Send feedback must reach
        // FeedbackActivity.
        device.act("menu share");
        assertTrue(device.texts().contains("Share with a friend!"));
        device.act("tap Email");
        device.act("tap Send feedback");
        assertEquals(FeedbackActivity.class, device.top().getClass());
        device.act("back");
        device.act("tap playButton");
        assertEquals(PlayerViewDemoActivity.class, device.top().getClass());
        // The player screen must be started with the reward's video id in its VideoUrl extra.
        assertEquals("evrvid301", device.top().getIntent().getStringExtra("VideoUrl"));
    }

    @Test
    public void claimIsRefusedOutsideTheStoreRadius() throws Exception {
        // Springfield is far from the Lakeshore store, so the claim stays on the detail screen and
        // the text names the 264 ft limit.
        openRewards(SPRINGFIELD);
        device.act("tap Free coffee");
        device.act("tap btnRewardsDetailClaimIt");
        assertEquals(MyRewardsDetailsScreen.class, device.top().getClass());
        assertTrue(device.texts().toString().contains("Move within 264 ft of it"));
    }

    @Test
    public void aPlaceListsItsRewards() throws Exception {
        logInAt(LAKESHORE);
        drawer("Places");
        device.act("tap Evrovia Fuel Lakeshore");
        RecyclerView rows = device.top().findViewById(R.id.recycler_view);
        // The list is scrolled to its last row and given a second, so the Rewards row exists as a
        // view before it is tapped.
        rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
        device.act("wait 1");
        device.act("tap Rewards");
        assertEquals(MyRewardsScreen.class, device.top().getClass());
        assertTrue(device.texts().contains("[reward_title] Points catalog"));
        // Points catalog shows but Free car wash does not, so the place's list is narrower than
        // the full rewards list.
        assertTrue(!device.texts().contains("[reward_title] Free car wash"));
    }
}
