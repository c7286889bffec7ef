/*
 * Builds intents that open ProfileActivity in sign-up or edit mode, and maps a country name to a
 * code string. Both builders mark the mode with the string form of a Profile value under
 * "ProfileKey". Only the sign-up builder forwards a follow-up intent. The country lookup compares
 * the input against the current Activity's string resources, so a match depends on the strings of
 * the active locale.
 */
package com.evrovia.allpointsrewards.view.registrationScreen

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.evrovia.riiser.R

fun Context.createProfileSignUpIntent(nextIntent: Intent?): Intent {
    return Intent(this, ProfileActivity::class.java)
        .putExtra("ProfileKey", Profile.SignUp.toString())
        .putExtra(Intent.EXTRA_INTENT, nextIntent)
}

fun Context.createProfileEditIntent(): Intent {
    return Intent(this, ProfileActivity::class.java)
        .putExtra("ProfileKey", Profile.Edit.toString())
}

/**
 * Branches are tried top to bottom and the first equal resource wins. Null never matches, because
 * getString returns non-null strings. Null and any unlisted name fall through to the United States
 * code.
 */
fun Activity.getCountryCode(country: String?): String {
    val countryCode: String
    countryCode = when (country) {
        getString(R.string.united_states) -> {
            getString(R.string.unitedStatesCode)
        }
        getString(R.string.canada) -> {
            getString(R.string.canadaCode)
        }
        getString(R.string.guam) -> {
            getString(R.string.guamCode)
        }
        getString(R.string.puerto_rico) -> {
            getString(R.string.puertoRicoCode)
        }
        //caribbean
        getString(R.string.bermuda) -> {
            getString(R.string.bermudaCode)
        }
        getString(R.string.bahamas) -> {
            getString(R.string.bahamasCode)
        }
        getString(R.string.turks_and_caicos_islands) -> {
            getString(R.string.turksAndCaicosIslandsCode)
        }
        getString(R.string.jamaica) -> {
            getString(R.string.jamaicaCode)
        }
        getString(R.string.mexico) -> {
            getString(R.string.mexicoCode)
        }
        getString(R.string.panama) -> {
            getString(R.string.panamaCode)
        }
        else -> {
            getString(R.string.unitedStatesCode)
        }
    }
    return countryCode
}
