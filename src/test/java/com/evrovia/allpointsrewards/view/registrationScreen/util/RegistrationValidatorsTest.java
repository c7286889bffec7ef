/*
 * Checks the registration form's validators under Robolectric by the error text each one gives for
 * a sample input. A validator returns an Either whose Left holds the message, and error() turns
 * any result into that message or null. The field validators need a live EditText and
 * TextInputLayout, which field() builds on the themed context with the given text before calling
 * them. The postal-code test reads each Country's pattern directly.
 */
package com.evrovia.allpointsrewards.view.registrationScreen.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.view.ContextThemeWrapper;
import android.widget.EditText;
import com.evrovia.allpointsrewards.functional.either.Either;
import com.evrovia.allpointsrewards.functional.either.Left;
import com.evrovia.riiser.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RegistrationValidatorsTest {
    /**
     * The AppCompat theme is needed because TextInputLayout from the design library refuses to be
     * created on a context that has no AppCompat theme.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_AppCompat);

    private String error(Either<String, ?> result) {
        // Any result other than a Left, including the Right of a valid input, maps to null, so
        // assertEquals(null, ...) means the input passed.
        return result instanceof Left ? (String) ((Left<String>) result).getLeft() : null;
    }

    /**
     * The TextInputLayout is new and never holds the EditText; only the returned Either is
     * checked, not any error the validator may set on the layout.
     */
    private String field(String text, java.util.function.BiFunction<EditText, TextInputLayout, Either<String, ?>> validator) {
        EditText edit = new EditText(context);
        edit.setText(text);
        return error(validator.apply(edit, new TextInputLayout(context)));
    }

    @Test
    public void emailNeedsAnAddressWithADomain() {
        // A single space gets the empty-address message, so whitespace-only input counts as empty.
        // An address whose domain has no dotted suffix is refused, while a plus sign, dots in the
        // local part, subdomains and a long top-level domain pass.
        assertEquals("Please enter an email address", error(RegistrationValidatorsKt.isEmailValid(context, " ")));
        assertEquals("Please enter a valid email address", error(RegistrationValidatorsKt.isEmailValid(context, "ann@example")));
        assertEquals(null, error(RegistrationValidatorsKt.isEmailValid(context, "ann.lee+x@mail.example.com")));
        assertEquals(null, error(RegistrationValidatorsKt.isEmailValid(context, "ann@shop.example.online")));
    }

    @Test
    public void newPasswordIsLongEnoughAndUsesAllowedCharacters() {
        // Three characters are too short. A space makes the password invalid with a message the
        // test doesn't pin down, only that one exists. Mixed case, digits and a symbol pass.
        assertEquals("Please enter a password", field("", (e, l) -> RegistrationValidatorsKt.validateNewPasswordField(context, e, l)));
        assertEquals("Password is too short", field("ab1", (e, l) -> RegistrationValidatorsKt.validateNewPasswordField(context, e, l)));
        assertTrue(field("pass word1", (e, l) -> RegistrationValidatorsKt.validateNewPasswordField(context, e, l)) != null);
        assertEquals(null, field("Secret12!", (e, l) -> RegistrationValidatorsKt.validateNewPasswordField(context, e, l)));
    }

    @Test
    public void namesAndAddressRejectOtherCharacters() {
        // Accented letters and an apostrophe pass in a last name; angle brackets are refused in a
        // first name.
        assertEquals("Please enter your first name", field("", (e, l) -> RegistrationValidatorsKt.validateFirstNameField(context, e, l)));
        assertEquals(null, field("Zoë O'Neil", (e, l) -> RegistrationValidatorsKt.validateLastNameField(context, e, l)));
        assertTrue(field("Ann<b>", (e, l) -> RegistrationValidatorsKt.validateFirstNameField(context, e, l)) != null);
        // Digits, dots, commas and a hyphen pass in an address. The refused address has both a
        // semicolon and angle brackets, so the test doesn't show which one causes the error.
        assertEquals(null, field("12 Elm St., Apt 4-B", (e, l) -> RegistrationValidatorsKt.validateAddressField(context, e, l)));
        assertTrue(field("12 Elm St; <x>", (e, l) -> RegistrationValidatorsKt.validateAddressField(context, e, l)) != null);
    }

    @Test
    public void phoneIsCheckedForTheChosenCountry() {
        // The same US-formatted number fails when MEXICO is passed, so the check depends on the
        // Country argument rather than the text alone.
        assertEquals(null, field("(202) 555-0143", (e, l) -> RegistrationValidatorsKt.validatePhoneNumberField(context, e, l, Country.UNITED_STATES)));
        assertEquals("Please enter a valid phone number", field("12345", (e, l) -> RegistrationValidatorsKt.validatePhoneNumberField(context, e, l, Country.UNITED_STATES)));
        assertEquals("Please enter a valid phone number", field("(202) 555-0143", (e, l) -> RegistrationValidatorsKt.validatePhoneNumberField(context, e, l, Country.MEXICO)));
        // An empty field gets its own message asking for a mobile number, not the invalid-number
        // one.
        assertEquals("Please enter a mobile phone number", field("", (e, l) -> RegistrationValidatorsKt.validatePhoneNumberField(context, e, l, Country.UNITED_STATES)));
    }

    @Test
    public void postalCodeFollowsTheCountrysForm() {
        // matches() needs the whole string to fit: a ZIP+4 code passes and four digits fail, a
        // Canadian code starting with D fails, and Panama's pattern accepts an empty code.
        assertTrue(Country.UNITED_STATES.getPostalCodePattern().getValue().matcher("20001-1234").matches());
        assertFalse(Country.UNITED_STATES.getPostalCodePattern().getValue().matcher("2000").matches());
        assertTrue(Country.CANADA.getPostalCodePattern().getValue().matcher("K1A 0B1").matches());
        assertFalse(Country.CANADA.getPostalCodePattern().getValue().matcher("D1A 0B1").matches());
        assertTrue(Country.PANAMA.getPostalCodePattern().getValue().matcher("").matches());
    }
}
