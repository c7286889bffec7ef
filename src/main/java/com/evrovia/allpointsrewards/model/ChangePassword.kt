package com.evrovia.allpointsrewards.model

/**
 * Body of a password change; the field names are the JSON keys.
 */
data class ChangePassword(val currentPassword: String, val newPassword: String, val confirmPassword: String)
