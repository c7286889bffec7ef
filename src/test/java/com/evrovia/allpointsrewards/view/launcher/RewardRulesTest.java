/*
 * Unit-checks four rules under Robolectric: the error mapper for reward summaries, consumer id
 * validation, catalog date formatting, and how a reward's more-info and fine-print text is
 * rendered into a web view. details builds a bare activity and web view, binds the reward's first
 * details row into it, and reads back the HTML last passed to loadData.
 */
package com.evrovia.allpointsrewards.view.launcher;

import static com.evrovia.allpointsrewards.view.registrationScreen.util.RegistrationValidatorsKt.allConsumerIdsValid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;
import com.evrovia.allpointsrewards.model.RewardDetails;
import com.evrovia.allpointsrewards.model.RewardSummaryResponse;
import com.evrovia.allpointsrewards.view.catalogRewardDetail.CatalogRewardActionsKt;
import com.evrovia.allpointsrewards.view.observableUtil.OniServiceErrorMessage;
import com.google.gson.Gson;
import java.util.List;
import java.util.TimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules the reward jobs rest on: service errors in a reward summary, reward tag ids, catalog dates, fine print. */
@RunWith(RobolectricTestRunner.class)
public class RewardRulesTest {
    @Test
    public void summaryWithAServiceErrorFailsWithItsMessageAndOneWithoutPasses() {
        Throwable e = null;
        try {
            // The test reads the cause of the RuntimeException thrown out of blockingGet,
            // expecting the service error inside it with the summary's message.
            OniErrorSingleMapper.INSTANCE.apply(new RewardSummaryResponse("ERR-401", "Sign in first.", null, null, null, null)).blockingGet();
        } catch (RuntimeException x) {
            e = x.getCause();
        }
        assertTrue(e instanceof OniServiceErrorMessage);
        assertEquals("Sign in first.", e.getMessage());
        // A null first field with an empty message counts as no error, and the same object comes
        // back unchanged.
        RewardSummaryResponse ok = new RewardSummaryResponse(null, "", null, null, true, false);
        assertEquals(ok, OniErrorSingleMapper.INSTANCE.apply(ok).blockingGet());
    }

    @Test
    public void tagIdsMustAllBeConsumerIds() {
        // Mixed-case ids pass and an empty list is valid because no id fails; one all-digit id
        // makes the whole list fail.
        assertTrue(allConsumerIdsValid(List.of("C12X34", "c5x")));
        assertTrue(allConsumerIdsValid(List.of()));
        assertFalse(allConsumerIdsValid(List.of("C12X34", "4400123456")));
    }

    @Test
    public void catalogDatesAreReadAsUtcAndBadOnesGiveNull() {
        TimeZone saved = TimeZone.getDefault();
        // Chicago is six hours behind UTC in January, so 23:59:59Z prints as 17:59 local time,
        // showing the input is read as UTC and shown in the default zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"));
        try {
            assertEquals("2030-01-31 17:59", CatalogRewardActionsKt.formatDate("2030-01-31 23:59:59Z", "yyyy-MM-dd HH:mm"));
            assertNull(CatalogRewardActionsKt.formatDate("31/01/2030", "yyyy-MM-dd"));
            assertNull(CatalogRewardActionsKt.formatDate(null, "yyyy-MM-dd"));
        } finally {
            // The default zone is put back in finally so later tests do not run in Chicago time.
            TimeZone.setDefault(saved);
        }
    }

    /** The details row of a reward read from its JSON, as the web view shows it: loadData's data ends at a raw '#'. */
    private static String details(String json) {
        Activity a = Robolectric.setupActivity(Activity.class);
        WebView view = new WebView(a);
        // Only the first row from detailsListItem is used; binding it through its view holder
        // makes the shadow record the loadData call.
        WebViewAdapter row = new Gson().fromJson(json, RewardDetails.class).detailsListItem(a).get(0);
        row.bindViewHolder(row.createViewHolder(view));
        // Uri.decode turns the encoded data back into HTML text before the asserts read it.
        return Uri.decode(shadowOf(view).getLastLoadData().data.split("#")[0]);
    }

    @Test
    public void finePrintShowsAfterMoreInfoOrAlone() {
        String both = details("{\"MoreInfo\":\"Any size.\",\"FinePrint\":\"Expires in 30 days.\"}");
        assertTrue(both, both.matches("(?s).*Any size\\..*Fine Print.*Expires in 30 days\\..*"));
        // The colour's '#' survives the split only if it arrived encoded, since a raw '#' would
        // have cut the data there.
        assertTrue(both, both.contains("<font color=\"#800000\">"));
        // With FinePrint alone, the missing MoreInfo must not show up as the word null.
        assertFalse(details("{\"FinePrint\":\"Expires in 30 days.\"}").contains("null"));
    }
}
