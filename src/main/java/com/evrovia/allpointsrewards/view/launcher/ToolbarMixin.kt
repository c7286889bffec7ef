/*
 * Finds the activity's toolbar, sets it as the support action bar, and then applies the caller's
 * block to that action bar.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.support.v7.app.ActionBar
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import com.evrovia.riiser.R

internal class ToolbarMixin(private val activity: AppCompatActivity) {
    lateinit var toolbar: Toolbar

    fun setupToolbar(block: ActionBar.() -> Unit) {
        toolbar = activity.findViewById<Toolbar>(R.id.toolbar)!!
        activity.setSupportActionBar(toolbar)
        activity.supportActionBar?.block()
    }
}
