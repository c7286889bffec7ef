package com.evrovia.allpointsrewards.model

import java.util.ArrayList

/**
 * Holds the in-app notifications shown on the dashboard
 */
data class DashboardNotifications(
    val InAppNotification: ArrayList<InAppNotification>?
)
