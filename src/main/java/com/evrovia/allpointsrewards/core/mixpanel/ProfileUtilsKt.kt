/*
 * Derives profile values for analytics from raw inputs: a localized country name, a gender label,
 * an age and flags read from a consumer detail response. It also turns a Bundle into JSON and
 * keeps sync flags in the default shared preferences. A separate helper starts the analytics
 * service with a silent-send action.
 */
package com.evrovia.allpointsrewards.core.mixpanel

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import com.evrovia.allpointsrewards.core.util.AppPreferences
import com.evrovia.allpointsrewards.model.ConsumerDetailResponse
import com.evrovia.riiser.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Only the action is set on the intent, and no extras are added.
 */
fun Context.sendSilent() {
    startService(
            Intent(this, MixpanelService::class.java)
                    .setAction("com.evrovia.riiser.core.action.MIXPANEL_SEND_SILENT")
    )
}

fun Context.getLocalizedCountryName(countryCode: String): String? {
    // The input is trimmed and upper-cased first. It then matches either a country-code resource
    // or the upper-cased localized name, and the first matching branch wins. For example, " usa "
    // becomes "USA" and maps to the United States name. Input that matches nothing gives null.
    return when (countryCode.trim().toUpperCase()) {
        getString(R.string.unitedStatesCode) -> getString(R.string.united_states)
        getString(R.string.united_states).toUpperCase() -> getString(R.string.united_states)
        "USA" -> getString(R.string.united_states)

        getString(R.string.canadaCode) -> getString(R.string.canada)
        getString(R.string.canada).toUpperCase() -> getString(R.string.canada)

        getString(R.string.guamCode) -> getString(R.string.guam)
        getString(R.string.guam).toUpperCase() -> getString(R.string.guam)

        getString(R.string.puertoRicoCode) -> getString(R.string.puerto_rico)
        getString(R.string.puerto_rico).toUpperCase() -> getString(R.string.puerto_rico)

        getString(R.string.bermudaCode) -> getString(R.string.bermuda)
        getString(R.string.bermuda).toUpperCase() -> getString(R.string.bermuda)

        getString(R.string.bahamasCode) -> getString(R.string.bahamas)
        getString(R.string.bahamas).toUpperCase() -> getString(R.string.bahamas)

        getString(R.string.jamaicaCode) -> getString(R.string.jamaica)
        getString(R.string.jamaica).toUpperCase() -> getString(R.string.jamaica)

        getString(R.string.mexicoCode) -> getString(R.string.mexico)
        getString(R.string.mexico).toUpperCase() -> getString(R.string.mexico)

        getString(R.string.panamaCode) -> getString(R.string.panama)
        getString(R.string.panama).toUpperCase() -> getString(R.string.panama)

        getString(R.string.turksAndCaicosIslandsCode) -> getString(R.string.turks_and_caicos_islands)
        getString(R.string.turks_and_caicos_islands).toUpperCase() -> getString(R.string.turks_and_caicos_islands)

        else -> null
    }
}

/**
 * Matching ignores case. Anything other than F or M, including an empty string, gives "Rather Not
 * Say".
 */
internal fun toGenderLabel(gender: String) = when (gender.toUpperCase()) {
    "F" -> "Female"
    "M" -> "Male"
    else -> "Rather Not Say"
}

internal fun parseAge(date: String?): Int? = try {

    date?.let { birthYear ->
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val timeZone = TimeZone.getTimeZone("UTC")

        val birthDate = dateFormat.parse(birthYear)
        val today = Calendar.getInstance(timeZone)
        val dob = Calendar.getInstance(timeZone)
        dob.time = birthDate

        // The age is the difference in years, reduced by one when this year's birthday has not yet
        // come. For example, a gap of 24 years, with today on day 61 and the birth date on day
        // 167, gives 23.
        var age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR)
        if (today.get(Calendar.DAY_OF_YEAR) < dob.get(Calendar.DAY_OF_YEAR)) {
            age--
        }
        // The range is inclusive, so ages of 16 and 100 are kept and any other age gives null.
        if (age in 16..100)
            age
        else
            null
    }
} catch (e: Exception) {
    // A date string that cannot be parsed ends up here and gives null.
    null
}

/**
 * Uses the first category whose Name matches. A missing list, no match or a null IsRestricted all
 * give false.
 */
internal fun isRestrictedCategory(response: ConsumerDetailResponse, categoryName: String): Boolean {
    return response.RestrictedContents?.RestrictedCategories?.find { category ->
        category?.Name == categoryName
    }?.IsRestricted ?: false
}

/**
 * Uses the first alert whose name matches. A missing list, no match or a null value all give
 * false.
 */
internal fun isAlertEnabled(response: ConsumerDetailResponse, alertName: String): Boolean {
    return response.AlertTypeList?.find { alertType ->
        alertType?.alertName == alertName
    }?.alertValue?.toBoolean() ?: false
}

/**
 * Nested Bundles become JSONObjects and ArrayLists become JSONArrays, each converted recursively.
 * Null list elements stay null, and every other value is passed through unchanged.
 */
private fun Any.toJsonValue(): Any = when (this) {
    is Bundle -> bundleToJson()
    is ArrayList<*> -> JSONArray(map { it?.toJsonValue() })
    else -> this
}

internal fun Bundle.bundleToJson(): JSONObject {
    val json = JSONObject()

    for (key in keySet()) {
        try {
            // A null value makes put drop the key. A NaN double, such as one filled in by
            // buildBundle, makes put throw, and that key is skipped.
            json.put(key, get(key)?.toJsonValue())
        } catch (e: JSONException) {
            // Values that JSONObject rejects are skipped.
        }
    }

    return json
}

/**
 * Reads false when the flag has never been written.
 */
fun Context.isPeopleDataSynced() = PreferenceManager.getDefaultSharedPreferences(this)
        .getBoolean(KEY_PEOPLE_DATA_SYNCED, PEOPLE_DATA_SYNCED_DEFAULT)

/**
 * True only for a logged-in user whose people data is not yet marked as synced.
 */
internal fun Context.needsPeopleDataSync() =
        AppPreferences.isLoggedIn(this) && !isPeopleDataSynced()

/**
 * commit writes to storage at once and returns whether the write succeeded.
 */
@SuppressLint("ApplySharedPref")
internal fun Context.writeGeocodingZipcodeSynced(
    value: Boolean
) = PreferenceManager.getDefaultSharedPreferences(this).edit()
    .putBoolean(GROUP_KEY_GEOCODING_ZIPCODE_SYNCED, value).commit()

internal fun Context.isGeocodingZipcodeSynced() = PreferenceManager.getDefaultSharedPreferences(this)
    .getBoolean(GROUP_KEY_GEOCODING_ZIPCODE_SYNCED, GROUP_KEY_GEOCODING_ZIPCODE_SYNCED_DEFAULT)

/**
 * Changing this key leaves any flag stored under the old key unread, so every user reads the
 * default false again.
 */
private const val KEY_PEOPLE_DATA_SYNCED = "peopleDataSynced_4"
private const val PEOPLE_DATA_SYNCED_DEFAULT = false

private const val GROUP_KEY_GEOCODING_ZIPCODE_SYNCED = "GeocodingZipcodeSynced"
private const val GROUP_KEY_GEOCODING_ZIPCODE_SYNCED_DEFAULT = false
