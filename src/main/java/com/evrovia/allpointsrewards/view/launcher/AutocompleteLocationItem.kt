/*
 * Holds one autocomplete place suggestion; every field is mutable and nullable.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.graphics.drawable.Drawable

data class AutocompleteLocationItem(
    var id: String? = "", var reference: String? = "", var icon: Drawable? = null, var title: String? = "")
