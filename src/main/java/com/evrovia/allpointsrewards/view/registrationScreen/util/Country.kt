/*
 * Each supported country is tied to a two-letter code and a postal code regular expression, held
 * as a Lazy so each Pattern is produced only on first access.
 */
package com.evrovia.allpointsrewards.view.registrationScreen.util

import java.util.regex.Pattern

enum class Country(val code: String, val postalCodePattern: Lazy<Pattern>) {
    UNITED_STATES("US", lazyPattern("^[0-9]{5}(?:-[0-9]{4})?$")),
    CANADA("CA", lazyPattern("^(?!.*[DFIOQU])[A-VXY][0-9][A-Z] ?[0-9][A-Z][0-9]$")),
    /**
     * Patterns wrapped in (...)? also accept an empty string, so a blank postal code passes for
     * these countries.
     */
    BAHAMAS("BS", lazyPattern("^([A-Z]-[0-9]{4})?$")),
    BERMUDA("BM", lazyPattern("^[A-Z]{2} ([A-Z]{2}|[0-9]{2})$")),
    GUAM("GU", lazyPattern("^[0-9]{5}(?:-[0-9]{4})?$")),
    JAMAICA("JM", lazyPattern("^([A-Z] [A-Z]{2} [0-9]{2})?$")),
    MEXICO("MX", lazyPattern("^[0-9]{5}$")),
    PANAMA("PA", lazyPattern("^([0-9]{4})?$")),
    PUERTO_RICO("PR", lazyPattern("^[0-9]{5}(?:-[0-9]{4})?$")),
    TURKS_AND_CAICOS_ISLANDS("TC", lazyPattern("^(TKCA 1ZZ)?$"));

}
