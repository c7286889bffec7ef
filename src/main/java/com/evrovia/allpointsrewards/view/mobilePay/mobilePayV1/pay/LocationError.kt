/*
 * Throwable subclass carrying only a message for location errors.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pay

class LocationError(message: String) : Throwable(message)
