/*
 * Runs the account screens from the first launch: sign-up with its form checks and age-dependent
 * toggles, log in with a wrong then a right password, forgot password for unknown and known
 * addresses, and editing the profile from settings. start launches the app, steps past the intro
 * with Next, Next and Get Started, then runs the given actions, so every test begins where Sign Up
 * and Log In are offered.
 */
package com.evrovia.allpointsrewards.view.registrationScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evrovia.allpointsrewards.AppTest;
import com.evrovia.allpointsrewards.core.util.AppPreferences;
import com.evrovia.allpointsrewards.view.launcher.MyDashboardScreen;
import com.evrovia.allpointsrewards.view.rewardsTagScreen.RewardsTagActivity;
import java.util.Calendar;
import org.junit.Test;

public class AccountTest extends AppTest {
    private void start(String... actions) throws Exception {
        device.launch();
        for (String a : new String[]{"tap Next", "tap Next", "tap Get Started"}) device.act(a);
        for (String a : actions) device.act(a);
    }

    @Test
    public void signUpChecksTheFormShowsSwitchesByAgeAndCreatesTheConsumer() throws Exception {
        // An address with no dot after the @ fails the email check before any other field is
        // looked at.
        start("tap Sign Up", "type input_email ann@example", "tap sign_up_button");
        assertTrue(device.texts().contains("[textinput_error] Please enter a valid email address"));
        // With 01/01 as the day, the birthday has always passed by now this year, so the user is
        // exactly 19.
        int year = Calendar.getInstance().get(Calendar.YEAR) - 19;
        for (String a : new String[]{"type input_email ann.lee@example.com", "type input_password abc", "tap sign_up_button"}) device.act(a);
        assertTrue(device.texts().contains("[textinput_error] Password is too short"));
        for (String a : new String[]{"type input_password Secret12!", "type input_firstname Ann", "type input_lastname Lee",
                "type input_birthday 01/01/" + year, "tap input_birthday", "tap Set"}) device.act(a);
        // At 19 the Lottery toggle shows but Alcohol does not; the 1990 birthday entered next
        // brings Alcohol in.
        assertTrue(device.texts().contains("[toggle_text_lottery] Lottery"));
        assertFalse(device.texts().contains("[toggle_text_alcohol] Alcohol"));
        for (String a : new String[]{"type input_birthday 01/15/1990", "tap input_birthday", "tap Set", "type input_mobile 12345",
                "type input_address 1 Main St", "type input_zipcode 2000", "tap sign_up_button"}) device.act(a);
        assertTrue(device.texts().contains("[toggle_text_alcohol] Alcohol"));
        // Fields are checked in turn: with both phone and postal code wrong only the phone error
        // shows, and 2025550143 then clears it.
        assertTrue(device.texts().contains("[textinput_error] Please enter a valid phone number"));
        for (String a : new String[]{"type input_mobile 2025550143", "tap sign_up_button"}) device.act(a);
        // With the phone fixed, the four-digit postal code 2000 now fails; 20001 passes.
        assertTrue(device.texts().contains("[textinput_error] Please enter a valid postal code"));
        for (String a : new String[]{"type input_zipcode 20001", "tap sign_up_button", "wait 2"}) device.act(a);
        // A successful sign-up leads to the rewards tag screen; skipping it reaches the dashboard
        // with the new first name and a stored login.
        assertEquals(RewardsTagActivity.class, device.top().getClass());
        device.act("tap skip");
        assertEquals(MyDashboardScreen.class, device.top().getClass());
        assertTrue(device.texts().contains("[textView_profileName] Ann"));
        assertTrue(AppPreferences.isLoggedIn(device.top()));
    }

    @Test
    public void logInShowsTheInvalidUserMessageForAWrongPasswordAndStoresTheSession() throws Exception {
        start("tap Log In", "type input_email jane.doe@example.com", "type input_password wrong1", "tap sign_in_button", "wait 2");
        // The wrong password gets the invalid-user dialog and leaves no stored login.
        assertTrue(device.texts().contains("Invalid email or password"));
        assertFalse(AppPreferences.isLoggedIn(device.top()));
        for (String a : new String[]{"tap OK", "type input_password Passw0rd!", "tap sign_in_button", "wait 2"}) device.act(a);
        // The test waits for the profile name before asserting, and the assert message lists the
        // screen's texts if it still fails.
        waitFor("[textView_profileName] Jane");
        assertTrue(device.texts().toString(), device.texts().contains("[textView_profileName] Jane"));
        assertTrue(AppPreferences.isLoggedIn(device.top()));
        // The stored email is the one typed at login.
        assertEquals("jane.doe@example.com", AppPreferences.getEmailId(device.top()));
    }

    @Test
    public void forgotPasswordTellsAnUnknownAddressAndSendsToAKnownOne() throws Exception {
        start("tap Log In", "tap Forgot Password", "type input_email nobody@example.com", "tap forgotPasswordButton", "wait 1");
        // The unknown address is named in the refusal, and the known one in the confirmation after
        // it.
        assertTrue(device.texts().contains("No account was found for nobody@example.com."));
        for (String a : new String[]{"tap OK", "type input_email jane.doe@example.com", "tap forgotPasswordButton", "wait 1"}) device.act(a);
        assertTrue(device.texts().contains("We sent instructions to reset your password to jane.doe@example.com."));
        device.act("tap OK");
        // After the confirmation's OK the user is back on the login screen.
        assertEquals(LoginActivity.class, device.top().getClass());
    }

    @Test
    public void editProfileSendsTheChangesAndLoadsThemAgain() throws Exception {
        start("tap Log In", "type input_email jane.doe@example.com", "type input_password Passw0rd!", "tap sign_in_button", "wait 2",
                "wait 1");
        openSettings();
        for (String a : new String[]{"tap Profile", "wait 1"}) device.act(a);
        // The profile form shows no Sign Up button, which tells it apart from the registration
        // form.
        assertFalse(device.texts().contains("[sign_up_button] Sign Up"));
        for (String a : new String[]{"type input_lastname Dorne", "menu profile_submit", "wait 1"}) device.act(a);
        assertTrue(device.texts().contains("Your profile has been updated"));
        for (String a : new String[]{"tap OK", "tap Profile", "wait 1"}) device.act(a);
        // Reopening Profile must show the new last name, so the change was saved and loaded again,
        // not just left on screen.
        assertTrue(device.texts().contains("[input_lastname] Dorne"));
    }
}
