/*
 * Data for one list row: icon resource, title, detail text and an optional tap action.
 */
package com.evrovia.allpointsrewards.view.catalogRewardDetail.list

data class ListItem(
  val imageResource: Int = 0,
  val clickListener: (() -> Unit)? = null,
  val title: String = "",
  val detail: String = ""
)
