package com.evrovia.allpointsrewards.view.settingsScreen

/**
 * Represents a single row item in the settings activity
 */
open class SettingsItem
