/*
 * Runs the version 1 mobile pay flow against a backend started on a seed copy whose remote config
 * says V1: the selection screen, pay at pump with store and pump choice, PIN check, cancel and
 * favourite, pay in store, and receipts. JUnit 4 runs this class's startBackend instead of the one
 * it hides, so the copy is written and the property pointed at it before AppTest's startBackend is
 * called; restoreSeed puts the original path back after the class.
 */
package com.evrovia.allpointsrewards.view.mobilePay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.MobilePaySelectionActivity;
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pumpTransactionCompleteScreen.PumpTransactionCompleteActivity;
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.receipts.ReceiptsActivity;
import com.evrovia.allpointsrewards.AppTest;
import com.evrovia.riiser.R;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The backend serves the seed with the remote config's mobile pay version set to V1 (a copy; nothing committed changes). */
public class MobilePayV1Test extends MobilePayAppTest {
    /**
     * SEED is read when the class loads, before startBackend changes the property, so it keeps the
     * original path.
     */
    private static final String SEED = System.getProperty("backend.seed");

    /** Stands in for AppTest's, so that the backend starts on the copy. */
    @BeforeClass
    public static void startBackend() throws Exception {
        Path v1 = Files.createTempFile("seed-v1", ".json");
        // Only the exact text "version": "V2" is swapped; every other field of the copy stays as
        // in the seed.
        Files.writeString(v1, Files.readString(Path.of(SEED)).replace("\"version\": \"V2\"", "\"version\": \"V1\""));
        System.setProperty("backend.seed", v1.toString());
        AppTest.startBackend();
    }

    @AfterClass
    public static void restoreSeed() {
        System.setProperty("backend.seed", SEED);
    }

    /**
     * Taps pay at pump, allows location, picks the Lakeshore store in the picker, closes it and
     * types the pump number; most tests continue from this filled form.
     */
    private void payAtPump(String pump) throws Exception {
        openMobilePay("41.8862 -87.6265");
        act("tap payAtPump", "allow", "tap editText", "tap " + LAKESHORE, "back", "type pump_number " + pump);
    }

    @Test
    public void menuOpensTheSelectionScreen() throws Exception {
        openMobilePay("41.8853 -87.6167");
        assertEquals(MobilePaySelectionActivity.class, device.top().getClass());
        shows("[payAtPump] Pay at the pump", "[payInStore] Pay in the store", "[viewReceipts] Receipts");
    }

    @Test
    public void payAtPumpChoosesStoreAndPumpThenAuthorisesItWithDealsToFavourite() throws Exception {
        payAtPump("65");
        // Pump 65 is past the range 1 to 64, so Continue stays off until a valid number replaces
        // it.
        assertFalse(device.top().findViewById(R.id.action_continue).isEnabled());
        act("type pump_number 3");
        shows("[text] " + LAKESHORE);
        act("tap action_continue", "type pin 1234", "tap Pay");
        assertEquals(PumpTransactionCompleteActivity.class, device.top().getClass());
        shows("[pump_info_title] Pump 3 authorized", "[cardMessage] Add to favorite deals");
        // The heart favourites the offered deal before the pump is cancelled.
        act("tap heart", "tap cancel_pump", "tap Yes");
        shows("The transaction was cancelled.");
        act("tap OK", "back", "back");
        // Joining the texts with commas checks that the count 2 sits right before the Favorite
        // Deals label, so it is that counter which reads 2.
        assertTrue(String.join(",", device.texts()).contains("[scrollcount_textView] 2,[scrolltext_textview] Favorite Deals"));
    }

    @Test
    public void aPumpNumberPastIntRangeLeavesContinueDisabled() throws Exception {
        payAtPump("3");
        // 99999999999 is beyond the int range of about 2.1 billion, and even after a valid pump
        // number it must leave Continue disabled.
        act("type pump_number 99999999999");
        assertFalse(device.top().findViewById(R.id.action_continue).isEnabled());
    }

    @Test
    public void aNewLookupWithFewerStoresShowsTheOneLeft() throws Exception {
        payAtPump("3");
        // A new position while the picker is open gives a lookup with fewer stores, and the field
        // must still show Lakeshore.
        act("tap editText", "location 41.8853 -87.6100", "back");
        shows("[text] " + LAKESHORE);
    }

    @Test
    public void wrongPinIsRefused() throws Exception {
        payAtPump("3");
        act("tap action_continue", "type pin 1111", "tap Pay");
        shows("Incorrect PIN");
    }

    @Test
    public void payInStoreShowsTheCodeToScan() throws Exception {
        openMobilePay("41.8853 -87.6167");
        act("tap payInStore", "allow", "tap action_continue", "type pin 1234", "tap Pay");
        shows("Show this code to the cashier.");
    }

    @Test
    public void receiptsListTheFinishedFuelSale() throws Exception {
        payAtPump("5");
        // Six seconds lets the pump sale finish before done is tapped, so the receipt list has a
        // finished sale to show.
        act("tap action_continue", "type pin 1234", "tap Pay", "wait 6", "tap done", "back", "tap viewReceipts");
        assertEquals(ReceiptsActivity.class, device.top().getClass());
        shows("[placeName] Evrovia Fuel Lakeshore");
    }
}
