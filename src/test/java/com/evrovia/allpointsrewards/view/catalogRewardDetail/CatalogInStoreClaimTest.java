package com.evrovia.allpointsrewards.view.catalogRewardDetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evrovia.allpointsrewards.view.claimScreen.ClaimActivity;
import com.evrovia.allpointsrewards.view.legalInfoActivity.LegalInfoActivity;
import org.junit.Test;

/** The catalog reward's detail with its legal info, and the in-store item (40 points) claimed at a place of the reward: the barcode screen. */
public class CatalogInStoreClaimTest extends CatalogSignedInTest {
    @Test
    public void inStoreItemShowsItsBarcode() throws Exception {
        openCatalog();
        device.act("tap view_reward_button");
        claim("Travel mug");
        device.act("tap Claim Now");
        assertEquals(ClaimActivity.class, device.top().getClass());
        assertTrue(device.texts().contains("[barcodeNumber] MUG401"));
    }

    @Test
    public void detailShowsPointsCodeAndLegalInfo() throws Exception {
        openCatalog();
        assertEquals(RewardDetailActivity.class, device.top().getClass());
        assertTrue(device.texts().contains("[barcode_number] CAT303"));
        device.act("tap Details");
        assertEquals(LegalInfoActivity.class, device.top().getClass());
    }
}
