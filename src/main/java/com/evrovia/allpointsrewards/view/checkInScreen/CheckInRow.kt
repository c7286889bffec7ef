/*
 * Base type for adapter rows; the adapter distinguishes kinds by subclass.
 */
package com.evrovia.allpointsrewards.view.checkInScreen

open class CheckInRow {
}
