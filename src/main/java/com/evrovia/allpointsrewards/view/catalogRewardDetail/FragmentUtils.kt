package com.evrovia.allpointsrewards.view.catalogRewardDetail

import android.support.v4.app.Fragment
import android.support.v7.app.e

/**
 * The tag is the fragment's canonical class name. It is null for anonymous or local classes.
 */
fun <A : Fragment> e.showFragment(fragment: A) {
    f()
        .a()
        .a(fragment, fragment.javaClass.canonicalName)
        .c()
}
