/*
 * Splash-screen payload carrying images, counts, in-app notifications and version or quit prompts.
 */
package com.evrovia.allpointsrewards.model

/**
 * Overrides ErrorCode and ErrorMessage so error handling can read them through OniErrorInterface.
 */
data class SplashScreen(
    val GenSidebarImg: String?,
    val GenWelcomeImg: String?,
    val GenDashboardImg: String?,
    val CountInfo: ArrayList<CountInfoList>?,
    val InAppNotification : ArrayList<InAppNotification>?,
    val MarketVersion: String?,
    val MessageToUser: String?,
    val QuitApp: Boolean,
    val ShowMessage: Boolean,
    override val ErrorCode: String?,
    override val ErrorMessage: String?,
    val Environment: String?,
    val IsPushNotificationOn : Boolean?
) : OniErrorInterface
