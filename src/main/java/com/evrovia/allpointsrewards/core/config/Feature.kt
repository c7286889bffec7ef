package com.evrovia.allpointsrewards.core.config

/**
 * Enum for all features
 *
 * @param key       The key from the json to know what belongs to which feature
 */
enum class Feature(val priority: Int, val key: String) {
    /**
     * key must match the top-level JSON key exactly; matching is case-sensitive.
     */
    Geofence(20, "geofence"),
    FeedbackRequestDialog(40, "feedbackRequestDialog"),
    CheckIn(60, "checkIn"),
    MobileId(70, "mobileId"),
    RewardsAccount(71, "rewardsAccount"),
    MobilePay(90, "mobilePay"),
    DistanceUnitConversion(100, "distanceUnitConversion"),
    SidebarLinks(110, "sidebarLinks")
}
