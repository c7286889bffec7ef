package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

/**
 * Signals that the registration step was skipped.
 */
class SkippedRegistration : Throwable("")
