package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pay

/**
 * One row of the pay screen: a store, a payment card, a pump number or the Continue toggle.
 */
interface PayCard
