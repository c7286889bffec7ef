package com.evrovia.allpointsrewards.model

import java.text.NumberFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Currency
import java.util.Locale

/**
 * 3.5.formatMoney("USD") gives "$3.50"; an unknown currency code is written after the amount.
 */
fun Double.formatMoney(currencyType: String): String = try {
    NumberFormat.getCurrencyInstance(Locale.US).apply { currency = Currency.getInstance(currencyType) }.format(this)
} catch (e: IllegalArgumentException) {
    String.format(Locale.US, "%.2f %s", this, currencyType)
}

/**
 * "2019-03-04T17:05:00" gives "Mar 4, 2019 5:05 PM"; text in another form is returned as it is.
 */
fun String.timeFormat(): String = try {
    SimpleDateFormat("MMM d, yyyy h:mm a", Locale.US).format(SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(this))
} catch (e: ParseException) {
    this
}

/**
 * "REGULAR UNLEADED" gives "Regular Unleaded".
 */
fun haskellCaseEachWord(s: String): CharSequence =
    s.toLowerCase(Locale.US).split(" ").joinToString(" ") { it.capitalize() }
