/*
 * Holds user attribute key strings for analytics. The private constants can be read only inside
 * this object, while the @JvmStatic values are also exposed to Java as static getters.
 */
package com.evrovia.allpointsrewards.analytics

object UserAttributes {
    private const val email = "email"
    private const val firstName = "first_name"
    private const val lastName = "last_name"
    private const val phone = "phone"
    private const val gender = "gender"
    private const val guid = "guid"
    private const val birthday = "birthday"
    private const val registrationZipcode = "registration_zipcode"
    private const val registrationCity = "registration_city"
    private const val registrationState = "registration_state"
    private const val registrationCountry = "registration_country"
    /**
     * These content and consent keys are the only public members, so outside code can reference
     * only these six.
     */
    @JvmStatic val alcoholContent = "alcohol_content"
    @JvmStatic val tobaccoContent = "tobacco_content"
    @JvmStatic val lotteryContent = "lottery_content"
    @JvmStatic val allowNotifications = "allow_notifications"
    @JvmStatic val allowEmail = "allow_email"
    @JvmStatic val allowTextMessages = "allow_text_messages"
}
