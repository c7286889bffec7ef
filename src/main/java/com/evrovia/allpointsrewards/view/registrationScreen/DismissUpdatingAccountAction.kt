/*
 * Dismisses whatever ProgressDialog the shared reference holds, but only while the ProfileActivity
 * is not finishing; a null reference is ignored.
 */
package com.evrovia.allpointsrewards.view.registrationScreen

import android.app.ProgressDialog
import kotlin.jvm.internal.Ref

class DismissUpdatingAccountAction(private val dialogRef: Ref.ObjectRef<ProgressDialog?>, private val activity: ProfileActivity)
    : () -> Unit {
    override fun invoke() {
        with(activity) {
            if (!isFinishing) {
                dialogRef.element?.dismiss()
            }
        }
    }
}
