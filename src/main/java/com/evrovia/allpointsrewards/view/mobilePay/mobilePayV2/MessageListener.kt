/*
 * The host activity supplies the action that MessageFragment's button runs on each tap.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

interface MessageListener {
    val action: () -> Unit
}
