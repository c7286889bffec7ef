package com.evrovia.allpointsrewards.model

/**
 * Job tags of PushNotificationTokenService; the tag is the constant's name.
 */
enum class PushNotificationTokenJobTag { Sync }
