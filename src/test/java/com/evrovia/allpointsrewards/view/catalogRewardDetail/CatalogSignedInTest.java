package com.evrovia.allpointsrewards.view.catalogRewardDetail;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.evrovia.allpointsrewards.view.launcher.SignedInTest;
import com.evrovia.riiser.R;

/** Logged in at Lakeshore, on the catalog reward's detail. */
public abstract class CatalogSignedInTest extends SignedInTest {
    protected void openCatalog() throws Exception {
        logInAt(LAKESHORE);
        drawer("Rewards");
        device.act("wait 2");
        device.act("tap All Rewards");
        for (int i = 0; i < 3 && !(device.top() instanceof RewardDetailActivity); i++) {
            device.act("wait 1");
            device.act("tap Points catalog");
        }
    }

    /** Taps the claim button on the carousel page of the item with this title (pages beside the shown one are laid out too). */
    protected void claim(String title) throws Exception {
        View v = find(device.top().getWindow().getDecorView(), title);
        while (v.findViewById(R.id.claimButton) == null) v = (View) v.getParent();
        v.findViewById(R.id.claimButton).performClick();
        device.act("wait 1");
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }
}
