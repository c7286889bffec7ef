/*
 * A settings row that shows only a piece of text.
 */
package com.evrovia.allpointsrewards.view.settingsScreen

class TextItem(val text: String): SettingsItem()
