/*
 * Describes one pager tab by its title, fragment factory and viewed callback.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.support.v4.app.Fragment

internal class TabItem(val title: String, val factory: () -> Fragment, val onViewed: () -> Unit)
