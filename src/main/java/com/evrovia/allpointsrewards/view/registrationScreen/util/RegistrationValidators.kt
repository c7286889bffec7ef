/*
 * Validates registration form input and wires the checks to Android text fields. Each check
 * returns an Either: Left holds a localized error message and UnitRight means the input is valid.
 * The bind* functions prefill a field and attach listeners. While the user types, the error under
 * the field is cleared once the text becomes valid; the error is set only when focus leaves the
 * field. The validate* functions run the same checks on demand, show or clear the error, and
 * refocus the field on failure. Postal codes are checked against the pattern of whichever country
 * the spinner shows, found by its localized display name.
 */
package com.evrovia.allpointsrewards.view.registrationScreen.util

import android.content.Context
import android.support.design.widget.TextInputLayout
import android.telephony.PhoneNumberFormattingTextWatcher
import android.text.Editable
import android.text.TextWatcher
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.EditText
import android.widget.Spinner
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.evrovia.allpointsrewards.functional.bindFirst
import com.evrovia.allpointsrewards.functional.either.Either
import com.evrovia.allpointsrewards.functional.either.Left
import com.evrovia.allpointsrewards.functional.either.Right
import com.evrovia.allpointsrewards.functional.either.UnitRight
import com.evrovia.allpointsrewards.functional.either.failureMap
import com.evrovia.allpointsrewards.functional.either.flatMap
import com.evrovia.allpointsrewards.functional.either.map
import com.evrovia.allpointsrewards.view.chainFocusListener
import com.evrovia.allpointsrewards.view.chainItemSelectedListener
import com.evrovia.allpointsrewards.view.formatPhoneNumber
import com.evrovia.riiser.R
import java.util.regex.Pattern

private val emailPattern: Pattern by lazyPattern(
        "^([-A-Z0-9%+]+[._])*[-A-Z0-9%+]+" +
                "@([A-Z0-9][-A-Z0-9]*\\.)+" +
                "[A-Z]{2,}$")

/**
 * With matches() this means exactly four ASCII digits: "0123" passes, while "123" and "12345"
 * fail.
 */
private val pinPattern: Pattern by lazyPattern("^[0-9]{4}$")

/**
 * The doubled backslashes in the Kotlin string become one escaped backslash in the regex, so a
 * literal backslash is allowed, and "\\-" is a literal hyphen. At least one character is required.
 */
private val namePattern: Pattern by lazyPattern(
        // Letters (including Latin-1 accented ones), digits, spaces and some punctuation
        "^[A-Za-zÀ-ÿ0-9 !#\$%&*+,./\\\\@`'\\-]+\$")

/**
 * The quantifier is '*', so an empty address matches. Characters outside the class, such as '#' in
 * "Apt #4", make it fail. Case-insensitivity here covers ASCII letters only.
 */
private val addressPattern: Pattern by lazyPattern(
        "^[A-Z0-9,./:'\\-_\\s]*$")

/**
 * Accepts any text without a line break, because '.' does not match line terminators unless DOTALL
 * is set.
 */
private val loginPasswordPattern: Pattern by lazyPattern("^.*$")

/**
 * Allows ASCII letters, digits and ! @ # $ & * ( ) _ -, with the trailing '-' taken literally.
 * Spaces are rejected; the empty string matches here but is rejected earlier by the length checks.
 */
private val newPasswordPattern: Pattern by lazyPattern("^[A-Z0-9!@#\$&*()_-]*\$")

/**
 * Used with matches(), so the whole ID must be 'c', digits, 'x', digits in either case: "C123X45"
 * and "cx" pass, while "C12" fails.
 */
private val consumerIdPattern: Pattern by lazyPattern("^([cC])[0-9]*[xX][0-9]*")

/**
 * Compares against string resources for the current locale, trying the branches top to bottom. A
 * name in any other spelling or locale gives null.
 */
fun Context.countryFromLocalizedName(c: String): Country? =
        when (c) {
            getString(R.string.united_states) -> Country.UNITED_STATES
            getString(R.string.canada) -> Country.CANADA
            getString(R.string.guam) -> Country.GUAM
            getString(R.string.puerto_rico) -> Country.PUERTO_RICO
            getString(R.string.mexico) -> Country.MEXICO
            getString(R.string.bermuda) -> Country.BERMUDA
            getString(R.string.turks_and_caicos_islands) -> Country.TURKS_AND_CAICOS_ISLANDS
            getString(R.string.jamaica) -> Country.JAMAICA
            getString(R.string.panama) -> Country.PANAMA
            getString(R.string.bahamas) -> Country.BAHAMAS
            else -> null
        }

/**
 * Turns the nullable lookup into an Either so it can head a flatMap chain; the Left message here
 * is a fixed string, not a resource.
 */
fun Context.parseCountry(countryName: String): Either<String, Country> {
    return countryFromLocalizedName(countryName)
            ?.let { Right(it) }
            ?: Left("Unrecognized Country")
}

/**
 * Returns the first Country whose code equals the argument, or null when none does.
 */
fun countryFromCode(code: String) = Country.values().firstOrNull {
    it.code == code
}

/**
 * Returns a Lazy for use with `by`, so each pattern is compiled on first access rather than at
 * class load. CASE_INSENSITIVE without UNICODE_CASE folds ASCII letters only.
 */
internal fun lazyPattern(pattern: String) =
        lazy { Pattern.compile(pattern, Pattern.CASE_INSENSITIVE) }

/**
 * Prefills with the given email, which may be null, and validates with isEmailValid.
 */
fun Context.bindEmailField(userEmail: String?,
                           editText: EditText,
                           textInputLayout: TextInputLayout) =
        bindValidatedField(userEmail, editText, textInputLayout, this::isEmailValid)

/**
 * Password fields always start empty.
 */
fun Context.bindNewPasswordField(editText: EditText,
                                 textInputLayout: TextInputLayout) =
        bindValidatedField("", editText, textInputLayout, this::isNewPasswordValid)

fun Context.bindLoginPasswordField(editText: EditText,
                                   textInputLayout: TextInputLayout) =
        bindValidatedField("", editText, textInputLayout, this::isLoginPasswordValid)

fun Context.bindPinField(editText: EditText,
                         textInputLayout: TextInputLayout) =
        bindValidatedField("", editText, textInputLayout, this::isPinValid)

fun Context.bindAddressField(address: String?,
                             editText: EditText,
                             textInputLayout: TextInputLayout) =
        bindValidatedField(address, editText, textInputLayout, this::isAddressValid)

fun Context.bindFirstNameField(firstName: String?,
                               editText: EditText,
                               textInputLayout: TextInputLayout) =
        bindValidatedField(firstName, editText, textInputLayout, this::isFirstNameValid)

fun Context.bindLastNameField(lastName: String?,
                              editText: EditText,
                              textInputLayout: TextInputLayout) =
        bindValidatedField(lastName, editText, textInputLayout, this::isLastNameValid)

/**
 * Returns the watcher it attaches so the caller can pass it back as previousTextWatcher on the
 * next call. That way the formatting watcher for the old country is removed before a new one is
 * added. Unlike bindValidatedField, this replaces the focus listener instead of chaining onto it.
 */
fun Context.bindPhoneNumberField(editText: EditText,
                                 textInputLayout: TextInputLayout,
                                 country: Country,
                                 phoneNumber: String,
                                 previousTextWatcher: TextWatcher?): TextWatcher {
    editText.setText(formatPhoneNumber(country, phoneNumber))
    textInputLayout.isErrorEnabled = true
    // Clears any error left from an earlier binding of the same field.
    textInputLayout.error = null
    textInputLayout.isHintAnimationEnabled = true
    editText.onFocusChangeListener = View.OnFocusChangeListener { _v, hasFocus ->
        if (!hasFocus) {
            // On blur, any failure message is shown under the field.
            isPhoneNumberValid(country, editText.text.toString()).failureMap {
                textInputLayout.error = it
            }
        }
    }
    editText.removeTextChangedListener(previousTextWatcher)
    // The framework watcher reformats the text as the user types, using the conventions of the
    // region code it is given.
    val textWatcher = object : PhoneNumberFormattingTextWatcher(country.code) {
        override fun afterTextChanged(s: Editable?) {
            // The super call runs first so that validation sees the reformatted text. A valid
            // number clears the error; an invalid one leaves it unchanged until the next blur.
            super.afterTextChanged(s)
            isPhoneNumberValid(country, editText.text.toString()).map { textInputLayout.error = null }
        }
    }
    editText.addTextChangedListener(textWatcher)
    return textWatcher
}

/**
 * Sets the text and error support but attaches no validation listeners.
 */
fun prefillTextField(address: String?,
                     editText: EditText,
                     textInputLayout: TextInputLayout) {
    editText.setText(address)
    textInputLayout.isErrorEnabled = true
    // Disables the copy/paste selection menu
    editText.customSelectionActionModeCallback = object : ActionMode.Callback {
        // Returning false from onCreateActionMode stops the action mode from starting, so no
        // selection menu appears.
        override fun onCreateActionMode(mode: ActionMode?, menu: Menu?) = false

        override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?) = false

        override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?) = false

        override fun onDestroyActionMode(mode: ActionMode?) {

        }

    }
    textInputLayout.isHintAnimationEnabled = true
}

/**
 * The postal code is revalidated from three triggers: typing clears the error once the code is
 * valid, blur shows the error, and a spinner change revalidates. The spinner's selected item must
 * render as a localized country name that countryFromLocalizedName recognizes, or the chain yields
 * "Unrecognized Country".
 */
fun Context.bindCountrySpinner(postalCode: String?,
                               editText: EditText,
                               textInputLayout: TextInputLayout,
                               countrySpinner: Spinner) {
    editText.setText(postalCode)
    textInputLayout.isErrorEnabled = true

    editText.addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            // The country is read from the spinner on every keystroke, so a changed selection is
            // picked up without rebinding.
            parseCountry(countrySpinner.selectedItem.toString())
                    .flatMap { validatePostalCode(it, editText.text.toString()) }
                    .map {
                        textInputLayout.error = null
                    }
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    })

    editText.onFocusChangeListener =
            chainFocusListener(editText.onFocusChangeListener) { _, hasFocus ->
                if (!hasFocus) {
                    val result = parseCountry(countrySpinner.selectedItem.toString())
                            .flatMap { validatePostalCode(it, editText.text.toString()) }
                    // Both a failed country lookup and a mismatched postal code are shown here.
                    result.failureMap {
                        textInputLayout.error = it
                        it
                    }
                }
            }
    // Wrapped with chainItemSelectedListener around the current listener, so each call adds one
    // more wrapper with its own firstSelection flag.
    countrySpinner.onItemSelectedListener = chainItemSelectedListener(countrySpinner.onItemSelectedListener,
            object : AdapterView.OnItemSelectedListener {
                // The spinner fires once when it is first laid out; that selection is ignored
                private var firstSelection = true
                override fun onItemSelected(parent: AdapterView<*>,
                                            view: View?,
                                            position: Int,
                                            id: Long) {
                    if (firstSelection) {
                        firstSelection = false
                        return
                    }
                    val result = parseCountry(countrySpinner.selectedItem.toString())
                            .flatMap { validatePostalCode(it, editText.text.toString()) }
                    // When the code no longer fits the newly chosen country, the error is cleared
                    // rather than shown. Focus moves to the postal field and the soft keyboard is
                    // requested, so the user can re-enter it; the message appears on the next
                    // blur.
                    result.map { textInputLayout.error = null }
                            .failureMap {
                                textInputLayout.error = null
                                editText.clearFocus()
                                editText.requestFocus()
                                val imm = this@bindCountrySpinner.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
                                it
                            }
                }

                override fun onNothingSelected(parent: AdapterView<*>) {}
            })
    textInputLayout.isHintAnimationEnabled = true
}

/**
 * Every validate* function below applies toFieldValidator to one of the is*Valid checks and
 * returns its Either, so the caller can combine results.
 */
fun Context.validateEmailField(editText: EditText,
                               textInputLayout: TextInputLayout): Either<String, Unit> =
        toFieldValidator(this::isEmailValid)(editText, textInputLayout)

fun Context.validateNewPasswordField(editText: EditText,
                                     textInputLayout: TextInputLayout): Either<String, Unit> =
        toFieldValidator(this::isNewPasswordValid)(editText, textInputLayout)

fun Context.validateLoginPasswordField(editText: EditText,
                                       textInputLayout: TextInputLayout): Either<String, Unit> =
        toFieldValidator(this::isLoginPasswordValid)(editText, textInputLayout)

fun Context.validatePinField(editText: EditText,
                             textInputLayout: TextInputLayout): Either<String, Unit> =
        toFieldValidator(this::isPinValid)(editText, textInputLayout)

fun Context.validateAddressField(editText: EditText,
                                 textInputLayout: TextInputLayout): Either<String, Unit> =
        toFieldValidator(this::isAddressValid)(editText, textInputLayout)

fun Context.validateBirthdayField(editText: EditText,
                                  textInputLayout: TextInputLayout): Either<String, Unit> =
        toFieldValidator(this::isBirthdayValid)(editText, textInputLayout)

fun Context.validateFirstNameField(editText: EditText,
                                   textInputLayout: TextInputLayout): Either<String, Unit> =
        toFieldValidator(this::isFirstNameValid)(editText, textInputLayout)

fun Context.validateLastNameField(editText: EditText,
                                  textInputLayout: TextInputLayout): Either<String, Unit> =
        toFieldValidator(this::isLastNameValid)(editText, textInputLayout)

/**
 * bindFirst with the country gives the one-argument (String) validator that toFieldValidator
 * requires.
 */
fun Context.validatePhoneNumberField(editText: EditText,
                                     textInputLayout: TextInputLayout,
                                     country: Country): Either<String, Unit> =
        toFieldValidator(bindFirst(this::isPhoneNumberValid, country))(editText, textInputLayout)

// Runs the validator on the field's text, shows or clears the error and focuses the field on failure
private fun toFieldValidator(validator: (String) -> Either<String, Unit>)
        : (EditText, TextInputLayout) -> Either<String, Unit> = { field, error ->
    validator(field.text.toString()).map {
        error.error = null
    }.failureMap {
        error.error = it
        field.clearFocus()
        field.requestFocus()
        // Returns the message unchanged so the caller still receives the Left.
        it
    }
}

/**
 * Written out by hand because its input depends on both the text field and the spinner. Otherwise
 * it behaves like toFieldValidator.
 */
fun Context.validatePostalCodeField(editText: EditText,
                                    textInputLayout: TextInputLayout,
                                    countrySpinner: Spinner): Either<String, Unit> {
    val countryResult =
            parseCountry(countrySpinner.selectedItem.toString())
                    .flatMap { validatePostalCode(it, editText.text.toString()) }
    return countryResult.map { textInputLayout.error = null }
            .failureMap {
                textInputLayout.error = it
                editText.clearFocus()
                editText.requestFocus()
                it
            }
}

/**
 * Blank input gets the "enter" message, and anything else must match emailPattern. Leading or
 * trailing spaces therefore fail as invalid rather than blank.
 */
fun Context.isEmailValid(email: String?): Either<String, Unit> =
        if (email == null || email.isBlank()) {
            Left(getString(R.string.please_enter_an_email_address))
        } else if (!emailPattern.matcher(email).matches()) {
            Left(getString(R.string.please_enter_a_valid_email_address))
        } else {
            UnitRight
        }

/**
 * Blank is reported separately from malformed, so " " asks for a PIN while "12a4" asks for a valid
 * 4-digit PIN.
 */
private fun Context.isPinValid(pin: String?): Either<String, Unit> =
        if (pin == null || pin.isBlank()) {
            Left(getString(R.string.please_enter_a_pin))
        } else if (!pinPattern.matcher(pin).matches()) {
            Left(getString(R.string.please_enter_a_valid_4_digit_pin))
        } else {
            UnitRight
        }

/**
 * Has no blank check, so an empty address passes because addressPattern uses '*'.
 */
private fun Context.isAddressValid(address: String): Either<String, Unit> =
        if (!addressPattern.matcher(address).matches()) {
            Left(getString(R.string.please_enter_a_valid_address))
        } else {
            UnitRight
        }

/**
 * Only checks for non-blank text; the date format is not examined.
 */
fun Context.isBirthdayValid(birthday: String?): Either<String, Unit> =
        if (birthday != null && !birthday.isBlank()) {
            UnitRight
        } else {
            Left(getString(R.string.please_enter_your_birthday))
        }

/**
 * A name consisting only of spaces gets the "enter" message; "Zoë" passes because ë is inside the
 * À-ÿ range.
 */
private fun Context.isFirstNameValid(name: String?): Either<String, Unit> =
        if (name == null || name.isBlank()) {
            Left(getString(R.string.please_enter_your_first_name))
        } else if (!namePattern.matcher(name).matches()) {
            Left(getString(R.string.please_enter_a_valid_first_name))
        } else {
            UnitRight
        }

private fun Context.isLastNameValid(name: String?): Either<String, Unit> =
        if (name == null || name.isBlank()) {
            Left(getString(R.string.please_enter_a_last_name))
        } else if (!namePattern.matcher(name).matches()) {
            Left(getString(R.string.please_enter_a_valid_last_name))
        } else {
            UnitRight
        }

/**
 * Parses with the country's code as the default region, so numbers written without a leading + are
 * read as national numbers of that country. Text the parser rejects, such as "abc", raises
 * NumberParseException and counts as invalid. A short number like "12" parses but fails
 * isValidNumber.
 */
private fun Context.isPhoneNumberValid(country: Country, phone: String?): Either<String, Unit> =
        if (phone != null && !phone.isBlank()) {
            val phoneUtil = PhoneNumberUtil.getInstance()
            val invalid = try {
                !(phoneUtil.isValidNumber(phoneUtil.parse(phone, country.code)))
            } catch (e: NumberParseException) {
                true
            }
            if (invalid) {
                Left(getString(R.string.please_enter_a_valid_phone_number))
            } else {
                UnitRight
            }
        } else {
            Left(getString(R.string.please_enter_a_mobile_phone_number))
        }

/**
 * Uses isEmpty, not isBlank, so whitespace passes the first check. The order is then length 4 to
 * 128, then the pattern. "abc" is too short, "abcd" is valid, and "abc d" passes the length check
 * but fails the pattern because a space is not allowed.
 */
private fun Context.isNewPasswordValid(password: String?): Either<String, Unit> =
        if (password == null || password.isEmpty()) {
            Left(getString(R.string.please_enter_a_password))
        } else {
            when {
                password.length < 4 -> Left(getString(R.string.password_is_too_short))
                password.length > 128 -> Left(getString(R.string.password_is_too_long))
                !newPasswordPattern.matcher(password).matches() ->
                    Left(getString(R.string.please_enter_a_valid_password))
                else -> UnitRight
            }
        }

/**
 * Has no minimum length; only the 128-character maximum and the no-line-break pattern apply.
 */
private fun Context.isLoginPasswordValid(password: String?): Either<String, Unit> =
        if (password == null || password.isEmpty()) {
            Left(getString(R.string.please_enter_a_password))
        } else {
            when {
                password.length > 128 -> Left(getString(R.string.password_is_too_long))
                !loginPasswordPattern.matcher(password).matches() ->
                    Left(getString(R.string.please_enter_a_valid_password))
                else -> UnitRight
            }
        }

/**
 * A null or empty list gives true. The loop keeps going after a failure, but any single bad ID
 * makes the result false, so ["C1X2", "abc"] gives false.
 */
fun allConsumerIdsValid(consumerIds: List<String>?): Boolean {
    var allValid = true
    consumerIds?.forEach {
        if (!isConsumerIdValid(it)) {
            allValid = false
        }
    }
    return allValid
}

/**
 * A null ID is invalid.
 */
private fun isConsumerIdValid(consumerId: String?): Boolean {
    return consumerId?.let {
        consumerIdPattern.matcher(it).matches()
    } ?: false
}

/**
 * postalCodePattern is a Lazy, so .value compiles it on first use. matches() requires the whole
 * code to fit the pattern.
 */
private fun Context.validatePostalCode(country: Country, postalCode: String): Either<String, Unit> =
        if (country.postalCodePattern.value.matcher(postalCode).matches()) {
            UnitRight
        } else {
            Left(getString(R.string.please_enter_a_valid_postal_code))
        }

/**
 * Shared by the single-field bind* functions. The text is set before the watcher is added, so a
 * prefilled value is not validated until the user edits it or leaves the field. The focus listener
 * is chained onto any existing one rather than replacing it.
 */
private fun bindValidatedField(userInput: String?,
                               field: EditText,
                               fieldError: TextInputLayout,
                               validator: (String) -> Either<String, Unit>) {
    field.setText(userInput)
    fieldError.isErrorEnabled = true
    fieldError.isHintAnimationEnabled = true
    field.addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            // Typing never sets an error; it only clears the error once the text becomes valid.
            validator(field.text.toString())
                    .map { fieldError.error = null }
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    })
    field.onFocusChangeListener = chainFocusListener(field.onFocusChangeListener) { _, hasFocus ->
        if (!hasFocus) {
            // The error is shown only when focus leaves the field.
            validator(field.text.toString()).failureMap {
                fieldError.error = it
                it
            }
        }
    }
}
