package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pay

/**
 * Pay card with a mutable on/off flag, off by default.
 */
class ToggleItem(var enabled: Boolean = false) : PayCard
