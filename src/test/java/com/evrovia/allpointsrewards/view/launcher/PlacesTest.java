/*
 * Drives the places screens after logging in at the Lakeshore position: the featured list and a
 * category, a postal-code search that switches between list and map, a place's detail with its
 * deals, rewards, directions and share, and removing a favourite. Screen texts are read in the
 * form "[view id] text", and act's result is compared to the expected screen class, so a wrong
 * navigation fails at the step that caused it.
 */
package com.evrovia.allpointsrewards.view.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evrovia.allpointsrewards.core.maps.DealsMapScreen;
import org.junit.Test;
import org.robolectric.annotation.Config;

public class PlacesTest extends SignedInTest {
    @Test
    public void featuredCategoriesAndSearchWithListAndMap() throws Exception {
        logInAt(LAKESHORE);
        drawer("Places");
        assertTrue(device.texts().contains("[txtPlaceName] Corner Bean Cafe"));
        // Tapping the Food & Drink category must land on PlacesScreen; back returns to the places
        // list for the search.
        assertEquals(PlacesScreen.class, device.act("tap Food & Drink").getClass());
        device.act("back");

        assertEquals(PlacesSearchActivity.class, device.act("menu action_search").getClass());
        device.act("type search_edit_text 60601");
        // Typing the postal code 60601 offers the Chicago suggestion, and tapping it must show the
        // Wacker place in the results.
        assertEquals(PlacesScreen.class, device.act("tap Chicago, IL, US").getClass());
        assertTrue(device.texts().contains("[txtPlaceName] Evrovia Fuel Wacker"));
        device.act("menu action_map");
        // Once the map is showing, the menu offers "List", which is how the test tells the switch
        // took place.
        assertTrue(device.texts().contains("[action_list] List"));
    }

    /**
     * The w360dp-h900dp qualifier runs this one test on a taller screen than the others in the
     * class.
     */
    @Test
    @Config(qualifiers = "w360dp-h900dp")
    public void placeDetailOpensItsDealsRewardsAndMapAndSharesIt() throws Exception {
        logInAt(LAKESHORE);
        device.act("tap Favorite Places");
        assertEquals(PlacesDetailScreen.class, device.act("tap Evrovia Fuel Lakeshore").getClass());
        assertEquals(PlacesDealScreen.class, device.act("tap Deals").getClass());
        assertTrue(device.texts().contains("[txtDealValueDescrption] 10c off per gallon"));
        device.act("back");
        assertEquals(MyRewardsScreen.class, device.act("tap Rewards").getClass());
        device.act("back");
        assertEquals(PlacesDetailScreen.class, device.act("tap Directions").getClass());
        assertEquals(DealsMapScreen.class, device.act("tap map").getClass());
        device.act("back");
        device.act("menu action_share");
        assertTrue(device.texts().contains("Share with a friend!"));
    }

    @Test
    public void theFavouriteToggleRemovesAFavouritePlace() throws Exception {
        logInAt(LAKESHORE);
        device.act("tap Favorite Places");
        device.act("tap Evrovia Fuel Lakeshore");
        device.act("menu action_favorite");
        device.act("back");
        device.act("back");
        // After the toggle and two backs the dashboard's Favorite Places counter reads 0, so
        // Lakeshore was the only favourite before.
        assertTrue(device.texts().containsAll(java.util.List.of("[scrollcount_textView] 0", "[scrolltext_textview] Favorite Places")));
    }
}
