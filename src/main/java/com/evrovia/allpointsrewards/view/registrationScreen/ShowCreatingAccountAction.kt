/*
 * Shows an indeterminate progress dialog with the creating-account message and stores it in the
 * shared reference, where a dismiss action can reach it.
 */
package com.evrovia.allpointsrewards.view.registrationScreen

import android.app.ProgressDialog
import kotlin.jvm.internal.Ref
import com.evrovia.riiser.R

class ShowCreatingAccountAction(private val dialogRef: Ref.ObjectRef<ProgressDialog?>, private val activity: ProfileActivity) : () -> Unit {
    override fun invoke() {
        dialogRef.element = ProgressDialog.show(activity, "", activity.getString(R.string.creating_account), true)
    }
}
