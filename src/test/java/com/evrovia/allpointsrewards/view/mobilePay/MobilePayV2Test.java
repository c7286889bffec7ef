/*
 * Drives version 2 mobile pay: the welcome screen and its menu entry, PIN entry on the pin pad,
 * pump authorisation and cancel, a pump picked after leaving the app, an unknown pump, the two
 * pay-in-store barcodes, receipts and the case with no store nearby. pin taps one pad key per
 * character, payAndLogIn opens pay and enters the right PIN, and barcodesDrawn counts the visible
 * barcode images under a view.
 */
package com.evrovia.allpointsrewards.view.mobilePay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.receipts.ReceiptsActivity;
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.MobilePayActivity;
import com.evrovia.riiser.R;
import org.junit.Test;

/** The seed's remote config turns mobile pay on as V2. */
public class MobilePayV2Test extends MobilePayAppTest {
    private void pin(String pin) throws Exception {
        // Each character names a pad key, so "1234" taps PinPad1, PinPad2, PinPad3 and PinPad4 in
        // that order.
        for (char c : pin.toCharArray()) device.act("tap PinPad" + c);
    }

    private void payAndLogIn(String latLng) throws Exception {
        openMobilePay(latLng);
        act("tap pay", "allow");
        pin("1234");
    }

    private static int barcodesDrawn(View v) {
        // A view counts only if it is one of the two barcode views, is shown and its image has a
        // drawable, so a hidden or empty barcode adds nothing.
        int n = (v.getId() == R.id.barcode1d || v.getId() == R.id.barcode2d) && v.isShown() && ((ImageView) v).getDrawable() != null ? 1 : 0;
        // Children are visited only for ViewGroups, so the count covers the whole tree under the
        // given view.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) n += barcodesDrawn(((ViewGroup) v).getChildAt(i));
        return n;
    }

    @Test
    public void menuOpensTheWelcomeOnlyWhileTheConfigEnablesMobilePay() throws Exception {
        openMobilePay("41.8853 -87.6167");
        assertEquals(MobilePayActivity.class, device.top().getClass());
        shows("[pay] Pay", "[viewReceipts] Receipts", "[learnMore] Learn More");
        act("back");
        shows("[action_mobilePay] Mobile Pay");
        // Turning both pay feature flags off in the default preferences must take the Mobile Pay
        // menu entry away after a short wait.
        PreferenceManager.getDefaultSharedPreferences(device.top()).edit().putBoolean("featurePayAtPump_MobilePay", false)
                .putBoolean("featurePayInStore_MobilePay", false).commit();
        act("wait 1");
        assertFalse(device.texts().contains("[action_mobilePay] Mobile Pay"));
    }

    @Test
    public void wrongPinShakesAndTheRightOneShowsTheStoreNearby() throws Exception {
        openMobilePay("41.8853 -87.6167");
        act("tap pay", "allow");
        pin("1111");
        // A wrong PIN vibrates for 100 ms, read from Robolectric's vibrator shadow, and the PIN
        // prompt comes back.
        assertEquals(100, shadowOf((Vibrator) device.top().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        shows("Enter your PIN");
        pin("1234");
        // After the right PIN the nearby store heads the screen and the confirm row is still
        // disabled.
        shows("[header] " + LAKESHORE, "[selected] Confirm location (disabled)");
    }

    @Test
    public void pumpIsAuthorisedWithDealsNearbyAndCanBeCancelled() throws Exception {
        payAndLogIn("41.8853 -87.6167");
        act("tap Pay At Pump", "tap 3", "tap selected");
        shows("[message] Pump is authorized", "[pumpNumber] 3", "[title] Pump deals");
        act("tap cancel", "tap Yes");
        shows("The transaction was cancelled.");
    }

    @Test
    public void aPumpPickedAfterLeavingTheAppIsAuthorised() throws Exception {
        payAndLogIn("41.8853 -87.6167");
        // leave sends the app away before the pump is picked, and the authorisation must still go
        // through.
        act("tap Pay At Pump", "leave", "tap 3", "tap selected");
        shows("[message] Pump is authorized", "[pumpNumber] 3");
    }

    @Test
    public void pumpTheStoreDoesNotHaveIsRefused() throws Exception {
        payAndLogIn("41.8853 -87.6167");
        // Picking pump 13 must give the store's refusal message rather than an authorisation.
        act("tap Pay At Pump", "tap 13", "tap selected");
        shows("Pump 13 does not exist at this store.");
    }

    @Test
    public void payInStoreShowsTheLoyaltyAndPaymentBarcodes() throws Exception {
        payAndLogIn("41.8853 -87.6167");
        act("tap Pay In Store", "tap selected");
        shows("[message] 1. Scan for loyalty", "[humanReadableBarcode] 800700123456", "[message] 2. Scan for payment");
        // Both barcodes, loyalty and payment, must be drawn and visible, counted from the window's
        // decor view down.
        assertEquals(2, barcodesDrawn(device.top().getWindow().getDecorView()));
    }

    @Test
    public void receiptsListTheFinishedFuelSale() throws Exception {
        payAndLogIn("41.8853 -87.6167");
        // Six seconds lets the sale finish before done and receipts are tapped.
        act("tap Pay At Pump", "tap 4", "tap selected", "wait 6", "tap action_done", "tap viewReceipts");
        assertEquals(ReceiptsActivity.class, device.top().getClass());
        shows("[placeName] Evrovia Fuel Lakeshore", "[placeAddress] 100 N Lake Shore Dr, Chicago, IL 60601");
    }

    @Test
    public void noStoreNearbyIsSaid() throws Exception {
        // This position is far from the Lakeshore store, and the store lookup must report that
        // none was found.
        openMobilePay("40.7506 -73.9972");
        act("tap pay", "allow");
        shows("[tv_message] No stores found near you");
    }
}
