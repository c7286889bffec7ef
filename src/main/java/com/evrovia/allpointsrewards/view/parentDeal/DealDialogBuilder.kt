/*
 * Wraps an AlertDialog.Builder so callers can chain button and dismiss-listener setters and finish
 * with show(). Each setter passes its values on to the wrapped builder and returns this wrapper
 * for chaining. Both constructors set the builder, one with a title and one without, so the
 * null-safe calls always reach it.
 */
package com.evrovia.allpointsrewards.view.parentDeal

import android.content.Context
import android.content.DialogInterface
import android.support.v7.app.AlertDialog

class DealDialogBuilder {

    private var builder: AlertDialog.Builder? = null


    constructor(context: Context, message: String) {
        builder = AlertDialog.Builder(context)
                .setMessage(message)
    }

    constructor(context: Context, title: String, message: String) {
        builder = AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
    }

    fun setPositiveButton(text: String, listener: DialogInterface.OnClickListener?): DealDialogBuilder {
        builder?.setPositiveButton(text, listener)
        return this
    }

    fun setNegativeButton(text: String, listener: DialogInterface.OnClickListener?): DealDialogBuilder {
        builder?.setNegativeButton(text, listener)
        return this
    }

    fun setNeutralButton(text: String, listener: DialogInterface.OnClickListener?): DealDialogBuilder {
        builder?.setNeutralButton(text, listener)
        return this
    }

    fun setOnDismissListener(listener: DialogInterface.OnDismissListener?): DealDialogBuilder {
        builder?.setOnDismissListener(listener)
        return this
    }

    /**
     * AlertDialog.Builder.show() creates a new dialog and displays it, so calling this twice opens
     * two dialogs.
     */
    fun show() {
        builder?.show()
    }

}
