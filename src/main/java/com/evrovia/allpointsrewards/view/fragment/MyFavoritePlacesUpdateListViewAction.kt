/*
 * Holds a no-argument callback with an empty body that does nothing.
 */
package com.evrovia.allpointsrewards.view.fragment

val MyFavoritePlacesUpdateListViewAction: () -> Unit = {}
