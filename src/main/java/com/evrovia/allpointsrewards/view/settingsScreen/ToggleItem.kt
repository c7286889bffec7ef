/*
 * Settings row with a switch; the adapter writes user changes into checked.
 */
package com.evrovia.allpointsrewards.view.settingsScreen

import android.view.View

class ToggleItem(
        val title: String,
        val text: String,
        var checked: Boolean,
        val onCheckedChange: ((View, Boolean) -> Unit)?
): SettingsItem()
