package com.evrovia.allpointsrewards.view.settingsScreen

/**
 * Represents an item with empty space
 */
class SettingsSpacer(): SettingsItem()
