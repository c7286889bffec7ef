/*
 * Two-line settings row with title, text and click action set after creation.
 */
package com.evrovia.allpointsrewards.view.settingsScreen

import android.view.View

class TwoLineItem : SettingsItem() {
    var title: String? = null
    var text: String? = null
    var onClick: (View.() -> Unit)? = null
}
