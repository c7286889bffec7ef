/*
 * Carries dashboard state as one read-only value: device-setting flags, active program and count
 * data, a user message with show and quit flags, error fields and an environment name.
 */
package com.evrovia.allpointsrewards.model

import java.util.ArrayList

/**
 * Every property is nullable, so any value left out arrives as null and must be checked before
 * use.
 */
data class DashboardInformation(
        val IsMailingAddressRequired: Boolean?,
        val IsGPSOn: Boolean?,
        val IsBatterySavingOn: Boolean?,
        val IsHighAccuracyOn: Boolean?,
        val ActiveProgramCount: Int?,
        val DashBoardCounts: ArrayList<DashboardCount>?,
        val MessageToUser:String?,
        val QuitApp:Boolean?,
        val ShowMessage: Boolean?,
        val ErrorCode: String?,
        val ErrorMessage: String?,
        val Environment: String?,
        val IsPushNotificationOn: Boolean?
)
