/*
 * Header row whose nullable title fills the section header text.
 */
package com.evrovia.allpointsrewards.view.checkInScreen

class HeaderRow(val title: String?) : CheckInRow()
