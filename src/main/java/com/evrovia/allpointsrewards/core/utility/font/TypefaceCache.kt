/*
 * Loads typefaces from assets/fonts once per file name and reuses them from an in-memory map.
 */
package com.evrovia.allpointsrewards.core.utility.font

import android.content.Context
import android.graphics.Typeface

object TypefaceCache {
    private val cache: MutableMap<String, Typeface> = mutableMapOf()

    @JvmStatic
    fun loadTypeface(context: Context, fontName: String): Typeface? {
        if (!cache.containsKey(fontName)) {
            try {
                cache[fontName] = Typeface.createFromAsset(context.assets, "fonts/$fontName")
            } catch (e: Exception) {
                // Failures are not cached, so a later call retries the load.
                return null
            }
        }

        return cache[fontName]
    }
}
