/*
 * Defines a no-op callback, passed by RewardListFragment as the error handler's finish block.
 */
package com.evrovia.allpointsrewards.view.fragment

val AllRewardFragmentDownloadListViewAction: () -> Unit = {}
