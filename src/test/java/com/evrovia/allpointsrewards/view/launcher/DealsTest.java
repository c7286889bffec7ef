/*
 * Walks through deals while signed in at Lakeshore. It covers featured and category lists, the
 * favourite toggle, a deal's places and their map, claims near and far from the store, a guest's
 * sweepstakes entry, and the shake game. dealMapWithSeed restarts the backend on an edited copy of
 * its seed file and runs a check on the coffee deal's map. Its finally block restores the original
 * seed and restarts the backend, so later tests see unchanged data.
 */
package com.evrovia.allpointsrewards.view.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import com.evrovia.allpointsrewards.core.maps.DealsMapScreen;
import com.evrovia.allpointsrewards.view.claimScreen.ClaimActivity;
import com.evrovia.allpointsrewards.view.parentDeal.ParentDealActivity;
import com.evrovia.allpointsrewards.view.registrationScreen.RegisterActivity;
import com.evrovia.allpointsrewards.view.webViewActivity.WebViewActivity;
import com.evrovia.riiser.R;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class DealsTest extends SignedInTest {
    @Test
    public void featuredDealsAndTheDealsOfACategory() throws Exception {
        logInAt(LAKESHORE);
        drawer("Deals");
        assertTrue(device.texts().contains("[txtDealValueDescrption] 10c off per gallon"));
        device.act("tap Categories");
        // The category label carries its deal count, two for Fuel.
        assertEquals(DealsScreen.class, device.act("tap Fuel (2)").getClass());
        assertTrue(device.texts().contains("[txtDealValueDescrption] Win a year of fuel"));
    }

    @Test
    public void theFavouriteToggleAddsTheDealToTheFavourites() throws Exception {
        logInAt(LAKESHORE);
        device.act("tap Favorite Deals");
        device.act("wait 2");
        device.act("tap 10c off per gallon");
        // The action_favorite menu item marks the deal. Two backs then return to the dashboard,
        // whose favourite count becomes 2.
        device.act("menu action_favorite");
        device.act("back");
        assertEquals(MyDashboardScreen.class, device.act("back").getClass());
        assertTrue(device.texts().contains("[scrollcount_textView] 2"));
    }

    @Test
    public void aDealsPlacesAreListedAndMapped() throws Exception {
        logInAt(LAKESHORE);
        device.act("tap Favorite Deals");
        device.act("wait 2");
        assertEquals(DealDetailScreen.class, device.act("tap 50c off any coffee").getClass());
        // The link text counts the deal's places, and the list opened from it shows each of them.
        assertEquals(PlacesListScreen.class, device.act("tap 2 participating locations").getClass());
        assertTrue(device.texts().contains("[txtPlaceName] Corner Bean Cafe"));
        assertEquals(DealsMapScreen.class, device.act("tap support_map_fragment").getClass());
        // Corner Bean Cafe has no fuel price or brand icon and still gets its marker.
        assertEquals(2, ((android.view.ViewGroup) device.act("wait 2").findViewById(com.evrovia.riiser.R.id.mapview)).getChildCount());
    }

    /** Serves a copy of the seed with each match of the regex replaced, and opens the map of the coffee deal's places. */
    private void dealMapWithSeed(String regex, String replacement, ThrowingRunnable check) throws Throwable {
        // Saves the current seed path so the finally block can restore it.
        String seed = System.getProperty("backend.seed");
        Path changed = Files.createTempFile("seed", ".json");
        // replaceAll treats the first argument as a regular expression, so quotes and brackets in
        // it follow regex rules.
        Files.writeString(changed, Files.readString(Path.of(seed)).replaceAll(regex, replacement));
        // The backend is stopped before the property changes, so the next start reads the edited
        // copy.
        stopBackend();
        System.setProperty("backend.seed", changed.toString());
        try {
            startBackend();
            logInAt(LAKESHORE);
            device.act("tap Favorite Deals");
            device.act("wait 2");
            device.act("tap 50c off any coffee");
            device.act("tap 2 participating locations");
            device.act("tap support_map_fragment");
            device.act("wait 2");
            // The check runs while the map is on top, and any failure still passes through the
            // restore below.
            check.run();
        } finally {
            // Restores the original seed and restarts the backend even when the check fails.
            stopBackend();
            System.setProperty("backend.seed", seed);
            startBackend();
        }
    }

    /** Places the backend sends without a name still show their map windows, which open the place. */
    @Test
    public void namelessPlacesOpenFromTheMap() throws Throwable {
        // The alternation blanks the names of both coffee-deal places in one pass.
        dealMapWithSeed("\"PlaceName\": \"(Corner Bean Cafe|Evrovia Fuel Lakeshore)\"", "\"PlaceName\": \"\"", () -> {
            ViewGroup map = device.top().findViewById(R.id.mapview);
            // Tries the two markers in turn. It taps a marker, then the last child of the map,
            // which is expected to be the window that marker opened. The loop stops as soon as the
            // map is no longer on top.
            for (int i = 0; i < 2 && device.top() instanceof DealsMapScreen; i++) {
                map.getChildAt(i).performClick();
                map.getChildAt(map.getChildCount() - 1).performClick();
                device.act("wait 1");
            }
            assertEquals(PlacesDetailScreen.class, device.top().getClass());
        });
    }

    /** A fuel site with a price and no brand icon still gets its marker. */
    @Test
    public void aFuelSiteWithoutABrandIconIsMapped() throws Throwable {
        // Every FuelBrandIcon value in the seed becomes null, and both markers must still be
        // added.
        dealMapWithSeed("\"FuelBrandIcon\": \"[^\"]*\"", "\"FuelBrandIcon\": null",
                () -> assertEquals(2, ((ViewGroup) device.top().findViewById(R.id.mapview)).getChildCount()));
    }

    @Test
    public void aClaimAtTheStoreShowsTheBarcodeAndCountsDown() throws Exception {
        logInAt(LAKESHORE);
        device.act("tap Favorite Deals");
        device.act("wait 2");
        device.act("tap 50c off any coffee");
        // Near the store, Claim It opens the barcode screen directly.
        assertEquals(ClaimActivity.class, device.act("tap Claim It").getClass());
        assertTrue(device.texts().contains("[barcodeNumber] 012345678905"));
        // Picks the first text of the timer view that starts with 0. get throws if no such text is
        // shown.
        java.util.function.Supplier<String> timer = () -> device.texts().stream().filter(t -> t.startsWith("[timer] 0")).findFirst().get();
        String before = timer.get();
        device.act("wait 3");
        // After three seconds the countdown text must have changed.
        assertNotEquals(before, timer.get());
    }

    @Test
    public void aClaimAwayFromTheStoreIsRefused() throws Exception {
        // Coordinates far from Lakeshore, so the store's radius check refuses the claim.
        logInAt("40.7506 -73.9972");
        device.act("tap Favorite Deals");
        device.act("wait 2");
        device.act("tap 10c off per gallon");
        device.act("wait 2");
        device.act("tap Claim It");
        // After the refusal the user stays on the deal detail.
        assertEquals(DealDetailScreen.class, device.act("wait 2").getClass());
        // The message gives the distance in miles to the fuel site and asks the user to move
        // within a given range.
        assertTrue(device.texts().stream().anyMatch(t -> t.matches("You are .* mi from Evrovia Fuel .*\\. Move within .*")));
    }

    @Test
    public void aGuestLogsInToEnterASweepstakesOnItsWebPage() throws Exception {
        skipToDashboard();
        drawer("Deals");
        // The guest grants location and sets it before opening the Fuel category.
        for (String action : new String[]{"allow", "location " + LAKESHORE, "wait 2", "tap Categories", "tap Fuel (2)"}) device.act(action);
        device.act("tap Win a year of fuel");
        assertTrue(device.texts().contains("Sweepstakes"));
        // Entering as a guest opens registration. Logging in from there leads on to the
        // sweepstakes web page.
        assertEquals(RegisterActivity.class, device.act("tap Enter now").getClass());
        for (String action : new String[]{"tap Log In", "type input_email jane.doe@example.com", "type input_password Passw0rd!"}) device.act(action);
        assertEquals(WebViewActivity.class, device.act("tap sign_in_button").getClass());
    }

    @Test
    public void theShakeGameOpensTheWonDealToClaim() throws Exception {
        logInAt(LAKESHORE);
        drawer("Deals");
        device.act("tap Categories");
        device.act("tap Food & Drink (2)");
        device.act("tap Shake for a prize");
        // Play opens the parent deal. The action_shake menu item then plays the game, and after
        // three seconds the won deal's detail is on top.
        assertEquals(ParentDealActivity.class, device.act("tap Play").getClass());
        device.act("menu action_shake");
        assertEquals(DealDetailScreen.class, device.act("wait 3").getClass());
        assertTrue(device.texts().contains("[txtDealName] You won a free donut"));
    }
}
