/*
 * Display data for a launcher entry, where any field may be null.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.graphics.drawable.Drawable

interface LauncherItem {
    val label: String?
    val description: String?
    val subtitle: String?
    val icon: Drawable?
}
