/*
 * Supplies the intent extra keys for an analytics event and its properties, gets the Mixpanel
 * client for the project token held in string resources, and converts a property map into an
 * Android Bundle. The conversion walks the map once and recurses into nested maps. It chooses a
 * Bundle setter from the runtime type of each value.
 */
package com.evrovia.allpointsrewards.core.mixpanel

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.evrovia.riiser.R

val eventExtra = "com.evrovia.riiser.core.mixpanel.MixpanelService.EXTRA_MIXPANEL_EVENT"
val propsExtra = "com.evrovia.riiser.core.mixpanel.MixpanelService.EXTRA_MIXPANEL_PROPS"

fun Context.getMixpanel(): MixpanelAPI = MixpanelAPI.getInstance(this, getString(R.string.mixpanel_project_token))

/**
 * A null map gives a null Bundle rather than an empty one. A value of an unsupported type is
 * logged and left out, so the Bundle can hold fewer keys than the map.
 */
internal fun Map<String, *>?.buildBundle(): Bundle? = this?.let { map ->
    Bundle().apply {
        for ((key, value) in map) {
            // Branches are tried in order, so a String is caught before the wider CharSequence
            // branch.
            when (value) {
                is Boolean -> putBoolean(key, value)
                is Char -> putChar(key, value)
                is Byte -> putByte(key, value)
                is Short -> putShort(key, value)
                is Int -> putInt(key, value)
                is Long -> putLong(key, value)
                is Float -> putFloat(key, value)
                is Double -> putDouble(key, value)
                is String -> putString(key, value)
                is CharSequence -> putCharSequence(key, value)
                is Map<*, *> -> putBundle(key, (value as? Map<String, *>).buildBundle())
                is List<*> -> {
                    if (value.isNotEmpty()) {
                        when (value.first()) {
                            is Boolean -> putBooleanArray(key, value.map { it as? Boolean ?: false }.toBooleanArray())
                            is Char -> putCharArray(key, value.map { it as? Char ?: '\u0000' }.toCharArray())
                            is Byte -> putByteArray(key, value.map { it as? Byte ?: 0 }.toByteArray())
                            is Short -> putShortArray(key, value.map { it as? Short ?: 0 }.toShortArray())
                            is Int -> putIntegerArrayList(key, ArrayList(value.map { it as? Int }))
                            is Long -> putLongArray(key, value.map { it as? Long ?: 0 }.toLongArray())
                            is Float -> putFloatArray(key, value.map { it as? Float ?: Float.NaN }.toFloatArray())
                            is Double -> putDoubleArray(key, value.map { it as? Double ?: Double.NaN }.toDoubleArray())
                            is String -> putStringArrayList(key, ArrayList(value.map { it as? String }))
                            is CharSequence -> putCharSequenceArrayList(key, ArrayList(value.map { it as? CharSequence }))
                            is Map<*, *> -> putParcelableArrayList(key, ArrayList(value.map { (it as? Map<String, *>).buildBundle() }))
                            else -> Log.e("Mixpanel", "Cannot save array of ${value.first()} to bundle.")
                        }
                    } else {
                        // An empty list has no first element to pick a type from, so it is stored
                        // as an empty string list.
                        putStringArrayList(key, ArrayList())
                    }
                }
                else -> Log.e("Mixpanel", "Cannot save $value to bundle.")
            }
        }
    }
}
