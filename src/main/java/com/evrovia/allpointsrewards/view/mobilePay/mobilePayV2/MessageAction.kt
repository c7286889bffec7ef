/*
 * Pairs a button title with an optional action; null means there is no action.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

class MessageAction(val title: String, val action: (() -> Unit)?)
