package com.evrovia.allpointsrewards.view.launcher

import android.graphics.drawable.Drawable

/**
 * Text fields default to empty strings and icon defaults to null. Every field stays mutable.
 */
data class AutocompleteLocationItem(
    override var id: String? = "", override var reference: String? = "", override var icon: Drawable? = null, override var title: String? = "") : LauncherItem
