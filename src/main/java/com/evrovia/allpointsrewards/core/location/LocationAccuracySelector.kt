/*
 * Reduces two fixes to the one with the smaller accuracy radius; on a tie the second wins.
 */
package com.evrovia.allpointsrewards.core.location

import android.location.Location
import io.reactivex.functions.BiFunction

internal object LocationAccuracySelector : BiFunction<Location, Location, Location> {
    override fun apply(l1: Location, l2: Location): Location = if (l1.accuracy < l2.accuracy) l1 else l2

}
