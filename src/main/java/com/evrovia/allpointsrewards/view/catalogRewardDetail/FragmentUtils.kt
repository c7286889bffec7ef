/*
 * Adds a fragment without a container view, tagged with its class's canonical name, and commits it
 * asynchronously.
 */
package com.evrovia.allpointsrewards.view.catalogRewardDetail

import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity

fun <A : Fragment> AppCompatActivity.showFragment(fragment: A) {
    supportFragmentManager
        .beginTransaction()
        .add(fragment, fragment.javaClass.canonicalName)
        .commit()
}
