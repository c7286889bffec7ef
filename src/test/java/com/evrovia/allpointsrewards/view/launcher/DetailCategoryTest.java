/*
 * Checks DealHelperKt.findDetailCategory against an array of detail rows that holds a null entry
 * and two rows sharing the action GetPlacesByDealId. The asserts expect the "2 places" row rather
 * than the earlier "Web" row, the feedback row for SubmitFeedback, and null when only "Web" is
 * given.
 */
package com.evrovia.allpointsrewards.view.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evrovia.allpointsrewards.model.DetailCategories;
import org.junit.Test;

/** The deal detail's rows (its places, feedback) are found only among the action groups. */
public class DetailCategoryTest {
    @Test
    public void onlyActionGroupsAreSearched() {
        DetailCategories link = new DetailCategories("Web", "GetPlacesByDealId", null, "99999902");
        DetailCategories places = new DetailCategories("2 places", "GetPlacesByDealId", null, "99999900");
        DetailCategories feedback = new DetailCategories("Feedback", "SubmitFeedback", null, "99999901");
        // The null element sits between real rows, so the search must step over null entries
        // without failing.
        DetailCategories[] rows = {link, null, places, feedback};
        assertEquals(places, DealHelperKt.findDetailCategory(rows, "GetPlacesByDealId"));
        assertEquals(feedback, DealHelperKt.findDetailCategory(rows, "SubmitFeedback"));
        // The Web row alone gives null even though its action name matches, so a matching action
        // name is not enough to be found.
        assertNull(DealHelperKt.findDetailCategory(new DetailCategories[]{link}, "GetPlacesByDealId"));
    }
}
