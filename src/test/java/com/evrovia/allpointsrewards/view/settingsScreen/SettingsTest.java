/*
 * Exercises the settings screen of a signed-in session end to end: notification toggles, distance
 * units, web pages, intents to other apps, logout, password change and feedback. Each test signs
 * in through settings() and then drives the UI by visible text through device.act. find() searches
 * the view tree for a TextView by its exact text. tapOutside() clicks that label's parent row and
 * takes the intent Robolectric recorded, because such intents leave the app.
 */
package com.evrovia.allpointsrewards.view.settingsScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import com.evrovia.allpointsrewards.AppTest;
import com.evrovia.allpointsrewards.core.util.AppPreferences;
import com.evrovia.allpointsrewards.view.ViewUtilsKt;
import com.evrovia.allpointsrewards.view.changePasswordScreen.ChangePasswordActivity;
import com.evrovia.allpointsrewards.view.helpScreen.HelpActivity;
import com.evrovia.allpointsrewards.view.launcher.MyDashboardScreen;
import com.evrovia.allpointsrewards.view.webViewActivity.WebViewActivity;
import com.evrovia.riiser.R;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A tall screen, so that the whole settings list is laid out. */
@Config(qualifiers = "w360dp-h1800dp")
public class SettingsTest extends AppTest {
    /**
     * The same onboarding and sign-in steps as the other account tests, ending on the settings
     * screen through the inherited openSettings.
     */
    private void settings() throws Exception {
        device.launch();
        for (String a : new String[]{"tap Next", "tap Next", "tap Get Started", "tap Log In", "type input_email jane.doe@example.com",
                "type input_password Passw0rd!", "tap sign_in_button", "wait 2", "wait 1"}) device.act(a);
        openSettings();
    }

    private static View find(View v, String text) {
        // Depth-first in child order, so the first matching view wins. contentEquals compares the
        // characters of any CharSequence, styled text included. When no view matches it returns
        // null, and callers that use the result at once fail with a NullPointerException on a
        // missing label.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps the row and returns what it hands on to another app (the device stand-in drops such intents). */
    private Intent tapOutside(String text) {
        ((View) find(device.top().getWindow().getDecorView(), text).getParent()).performClick();
        // getNextStartedActivity removes and returns the oldest intent Robolectric recorded, so an
        // earlier start that no one consumed would be returned instead. It is null when the click
        // started nothing.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void notificationTogglesAreSavedToTheAccount() throws Exception {
        settings();
        // Going back and reopening settings makes the switch show the state loaded again, not the
        // one left by the tap.
        for (String a : new String[]{"tap Get offers by email", "back", "wait 1"}) device.act(a);
        openSettings();
        // Two getParent() calls climb from the label to the row that holds the toggle, so this
        // depends on how deeply the row layout nests its label.
        View row = (View) find(device.top().getWindow().getDecorView(), "Get offers by email").getParent().getParent();
        assertTrue(((SwitchCompat) row.findViewById(R.id.toggle)).isChecked());
    }

    @Test
    public void distanceUnitIsKeptAsChosenAndMilesShowInKm() throws Exception {
        settings();
        for (String a : new String[]{"tap Distance unit", "tap kilometers", "tap OK"}) device.act(a);
        assertTrue(ViewUtilsKt.isMetricCountry(device.top()));
        // After switching to kilometres, 0.6 mi (about 0.97 km) shows as 1 km and 25 mi (about
        // 40.2 km) shows as 40 km, so the text is converted and rounded to whole kilometres.
        assertEquals("1 km and 40 km", ViewUtilsKt.localizeDistanceUnits("0.6 mi and 25 mi", device.top()));
    }

    @Test
    public void aboutTermsAndHelpOpenTheirPages() throws Exception {
        settings();
        for (String a : new String[]{"tap About Loyalty Hub", "wait 1"}) device.act(a);
        // About loads a remote URL into the WebView, so Robolectric's last loaded URL is compared.
        assertEquals("https://ws.qa-2.loyaltyportal.example/about", shadowOf(device.top().<android.webkit.WebView>findViewById(R.id.web_view)).getLastLoadedUrl());
        for (String a : new String[]{"back", "tap Terms and Conditions"}) device.act(a);
        // Terms is shown from HTML data passed to loadDataWithBaseURL, checked only for containing
        // LICENSE.
        assertTrue(shadowOf(device.top().<android.webkit.WebView>findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data.contains("LICENSE"));
        for (String a : new String[]{"back", "tap Help", "wait 1"}) device.act(a);
        assertEquals(HelpActivity.class, device.top().getClass());
        // The help URL carries the signed-in user's guid, so the expected value is built from
        // AppPreferences at assertion time.
        assertEquals("https://ws.qa-2.loyaltyportal.example/help?retailerid=1&consumerid=" + AppPreferences.getUserGuid(device.top()),
                shadowOf(device.top().<android.webkit.WebView>findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void rateOpensTheStoreAndInviteWritesAnEmail() throws Exception {
        settings();
        // Only the data URI of the store intent is checked.
        assertEquals("market://details?id=com.evrovia.riiser", tapOutside("Rate our app").getDataString());
        Intent invite = tapOutside("Tell a friend");
        // The invite is first checked to exist, since a missing intent would otherwise surface as
        // a NullPointerException on the next line.
        assertNotNull(invite);
        assertEquals("Join me on Loyalty Hub", invite.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void logOutClearsTheSessionAndShowsTheDashboardSignedOut() throws Exception {
        settings();
        // The logout row's label holds the signed-in e-mail, so it changes with the account used
        // in settings().
        for (String a : new String[]{"tap Log out as jane.doe@example.com", "tap Yes", "wait 1"}) device.act(a);
        assertEquals(MyDashboardScreen.class, device.top().getClass());
        assertTrue(device.texts().contains("[signUpOrLoginbtn] Sign Up or Log In"));
        // The stored login flag is checked as well, so a screen that only looks signed out would
        // not pass.
        assertFalse(AppPreferences.isLoggedIn(device.top()));
    }

    @Test
    public void changePasswordNeedsTheCurrentOneAndThenTakesTheNewOne() throws Exception {
        settings();
        for (String a : new String[]{"tap Change Password", "type input_current_password wrong1", "type input_new_password NEWPASS1",
                "tap change_password_button", "wait 1"}) device.act(a);
        // The wrong current password brings the server's message in a dialog. After OK the new
        // password is still typed, so only the current one is entered again.
        assertTrue(device.texts().contains("The current password is not correct."));
        for (String a : new String[]{"tap OK", "type input_current_password Passw0rd!", "tap change_password_button", "wait 1"}) device.act(a);
        assertTrue(device.texts().contains("Your password has been changed"));
        // After a successful change the app stays on the change-password screen until the dialog
        // is dismissed and back is pressed.
        assertEquals(ChangePasswordActivity.class, device.top().getClass());
        for (String a : new String[]{"tap OK", "back", "wait 1"}) device.act(a);
        openSettings();
        // Reopening settings shows the Change Password row again; the test does not sign in with
        // the new password.
        assertTrue(device.texts().contains("[text] Change Password"));
    }

    @Test
    public void feedbackNeedsASubjectAndIsSent() throws Exception {
        settings();
        for (String a : new String[]{"tap Send us feedback", "type commentsEditText Great app", "tap submitButton"}) device.act(a);
        // With only a comment typed and no subject or rating chosen, the form is refused with this
        // message.
        assertTrue(device.texts().contains("Please rate us and enter a comment."));
        device.act("tap OK");
        // The subject and rating are set on the views directly rather than through device.act.
        device.top().<Spinner>findViewById(R.id.subjectSpinner).setSelection(1);
        device.top().<RatingBar>findViewById(R.id.ratingBar).setRating(4);
        for (String a : new String[]{"tap submitButton", "wait 1"}) device.act(a);
        // Any text containing "feedback" passes, so the confirmation is matched loosely. The
        // visible texts are the failure message.
        assertTrue(device.texts().toString(), device.texts().stream().anyMatch(t -> t.contains("feedback")));
    }
}
