/*
 * Sealed root for pager cards, giving each one a title.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.pager

sealed class BaseCard(val title: String)
