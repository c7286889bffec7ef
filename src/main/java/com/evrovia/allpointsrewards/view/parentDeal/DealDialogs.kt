/*
 * Picks the DealDialogBuilder constructor by whether a title is given, and returns a new builder
 * on each call.
 */
package com.evrovia.allpointsrewards.view.parentDeal

import android.content.Context

object DealDialogs {

    fun createDialog(context: Context, title: String, message: String): DealDialogBuilder {

        return DealDialogBuilder(context, title, message)

    }

    fun createDialog(context: Context, message: String): DealDialogBuilder {

        return DealDialogBuilder(context, message)

    }

}
