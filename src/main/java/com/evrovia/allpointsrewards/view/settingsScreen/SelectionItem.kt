/*
 * A settings row with a title, a list of entries, an optional selection callback, and a selected
 * index that stays mutable after construction.
 */
package com.evrovia.allpointsrewards.view.settingsScreen

import android.view.View

class SelectionItem(
    val title: String,
    selectedIndex: Int,
    val entries: List<SettingsEntry>,
    val onSelected: ((View, SettingsEntry) -> Unit)?
): SettingsItem() {

    var selectedIndex: Int = selectedIndex
}
