/*
 * A settings row with a title and an optional handler that takes a View.
 */
package com.evrovia.allpointsrewards.view.settingsScreen

import android.view.View

class ButtonItem(val title: String, val onClick: ((View)->Unit)? = null): SettingsItem()
