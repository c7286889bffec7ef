/*
 * Holds the key names set on a Mixpanel user profile, exposed as static getters for Java callers.
 * The keys cover identity, registration address, GPS location, content opt-ins, contact
 * permissions, and device or platform fields.
 */
package com.evrovia.allpointsrewards.core.mixpanel

object ProfileProperties {
    /**
     * The backslash stops Kotlin string templating, so the key is literal text starting with a
     * dollar sign. Mixpanel reserves that prefix for its built-in profile properties.
     */
    @JvmStatic val email = "\$email"
    @JvmStatic val firstName = "\$first_name"
    @JvmStatic val lastName = "\$last_name"
    @JvmStatic val name = "\$name"
    @JvmStatic val phone = "\$phone"
    @JvmStatic val gender = "Gender"
    @JvmStatic val guid = "Guid"
    @JvmStatic val birthday = "Birthday"
    @JvmStatic val age = "Age"
    @JvmStatic val registrationZipcode = "Registration Zipcode"
    @JvmStatic val registrationCity = "Registration City"
    @JvmStatic val registrationState = "Registration State"
    @JvmStatic val registrationCountry = "Registration Country"
    @JvmStatic val registrationAddress = "Registration Address"
    @JvmStatic val gpsZipcode = "GPS Zipcode"
    @JvmStatic val gpsCity = "GPS City"
    @JvmStatic val gpsState = "GPS State"
    @JvmStatic val gpsCountry = "GPS Country"
    @JvmStatic val alcoholContent = "Alcohol Content"
    @JvmStatic val tobaccoContent = "Tobacco Content"
    @JvmStatic val lotteryContent = "Lottery Content"
    @JvmStatic val allowNotifications = "Allow Notifications"
    @JvmStatic val allowEmail = "Allow Email"
    @JvmStatic val allowTextMessages = "Allow Text Messages"
    @JvmStatic val lastSeenPlatform = "Last Seen Platform"
    @JvmStatic val androidDeviceId = "Android Device ID"
}
