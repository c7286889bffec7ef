package com.evrovia.allpointsrewards.view.registrationScreen.util

import java.util.regex.Pattern

/**
 * Each entry pairs a two-letter country code with its postal-code pattern, which is anchored with
 * ^ and $ so it must match the whole input. For example, the US pattern accepts "12345" and
 * "12345-6789".
 */
enum class Country(val code: String, val postalCodePattern: Lazy<Pattern>) {
    UNITED_STATES("US", RegistrationValidators.createLazyPattern("^[0-9]{5}(?:-[0-9]{4})?$")),
    /**
     * The lookahead rejects D, F, I, O, Q or U anywhere, and W and Z cannot start the code.
     * Example: "K1A 0B1" matches, with or without the space.
     */
    CANADA("CA", RegistrationValidators.createLazyPattern("^(?!.*[DFIOQU])[A-VXY][0-9][A-Z] ?[0-9][A-Z][0-9]$")),
    /**
     * For BAHAMAS, JAMAICA, PANAMA and TURKS_AND_CAICOS_ISLANDS the whole pattern is optional, so
     * an empty postal code matches.
     */
    BAHAMAS("BS", RegistrationValidators.createLazyPattern("^([A-Z]-[0-9]{4})?$")),
    BERMUDA("BM", RegistrationValidators.createLazyPattern("^[A-Z]{2} ([A-Z]{2}|[0-9]{2})$")),
    GUAM("GU", RegistrationValidators.createLazyPattern("^[0-9]{5}(?:-[0-9]{4})?$")),
    JAMAICA("JM", RegistrationValidators.createLazyPattern("^([A-Z] [A-Z]{2} [0-9]{2})?$")),
    MEXICO("MX", RegistrationValidators.createLazyPattern("^[0-9]{5}$")),
    PANAMA("PA", RegistrationValidators.createLazyPattern("^([0-9]{4})?$")),
    PUERTO_RICO("PR", RegistrationValidators.createLazyPattern("^[0-9]{5}(?:-[0-9]{4})?$")),
    TURKS_AND_CAICOS_ISLANDS("TC", RegistrationValidators.createLazyPattern("^(TKCA 1ZZ)?$"));

}
