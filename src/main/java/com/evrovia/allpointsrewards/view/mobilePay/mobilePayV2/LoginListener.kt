/*
 * The host activity implements this callback to receive LoginFragment's email and completed PIN.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

interface LoginListener {
    fun login(email: String, pin: String, flow: Boolean)
}
