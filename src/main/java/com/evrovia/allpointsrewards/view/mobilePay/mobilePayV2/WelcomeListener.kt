/*
 * Events the host activity receives from the welcome screen: shown, plus three button taps.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

interface WelcomeListener {
    fun onWelcomeShown()
    fun onPayClicked()
    fun onViewReceiptsClicked()
    fun onLearnMoreClicked()
}
