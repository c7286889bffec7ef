/*
 * Holds the fields shared by request bodies that extend it: app version, auth key, mileage, device
 * model, OS version and type, and retailer id.
 */
package com.evrovia.allpointsrewards.model

import android.os.Build
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.riiser.R

open class CheckIn(
    val AppVersion: String = "5.8.12",
    val AuthKey: String = "YOUR_AUTH_KEY",
    val Miles: String = "0",
    val ModelNumber: String = Build.MODEL,
    val OSVersion: String = Build.VERSION.RELEASE,
    val OSType: String = "Android",
    val AppRetailerId: String? = AllPointRewardsApplication.getInstance().getString(R.string.app_retailer_value)
)
