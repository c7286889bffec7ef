/*
 * Gets the logged-in user key as an Rx Single, either straight from storage or by running the
 * registration screen and waiting for its result. getLoginSingle caches the Single in single, so
 * repeated calls share one pending request. When no key is stored, the emitter is held until the
 * host activity forwards its result to onActivityResult, which completes it. Right carries the
 * key, and Left(Unit) means no key was obtained.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.app.Activity
import android.content.Intent
import com.evrovia.allpointsrewards.functional.either.Either
import com.evrovia.allpointsrewards.functional.either.Left
import com.evrovia.allpointsrewards.functional.either.Right
import com.evrovia.allpointsrewards.view.getActivityId
import com.evrovia.allpointsrewards.view.getLoggedInUserKey
import com.evrovia.allpointsrewards.view.observableUtil.singleCreateSafe
import com.evrovia.allpointsrewards.view.registrationScreen.RegisterActivityResult
import com.evrovia.allpointsrewards.view.registrationScreen.createRegisterIntent
import com.evrovia.riiser.R
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.android.schedulers.AndroidSchedulers

class LoginFlow(val activity: Activity) {
    private var emitter: SingleEmitter<Either<Unit, String>>? = null
    private var single: Single<Either<Unit, String>>? = null

    // Returns true when the result answered a pending login request.
    fun onActivityResult(
            requestCode: Int,
            resultCode: Int,
            intent: Intent?
    ) = requestCode == activity.getActivityId() && emitter?.apply {
        // For example, an intent with resultCode equal to Registered.ordinal gives Right of its
        // loginId extra. A null intent or any other code gives Left(Unit).
        onSuccess(
                intent?.let {
                    if (resultCode == RegisterActivityResult.Registered.ordinal)
                        Right(it.getStringExtra("loginId")) else null
                } ?: Left(Unit)
        )
        // Clearing both fields makes the next getLoginSingle call build a fresh request instead of
        // replaying this cached result.
        single = null
        emitter = null
    } != null

    // Emits the stored user key at once, otherwise opens registration and waits for its result.
    fun getLoginSingle(): Single<Either<Unit, String>> = single ?: singleCreateSafe<Either<Unit, String>> {
        val loggedInUserKey = activity.getLoggedInUserKey()
        if (loggedInUserKey != null) {
            onSuccess(Right(loggedInUserKey))
            single = null
            emitter = null
        } else {
            emitter = this
            activity.startActivityForResult(
                    activity.createRegisterIntent(null), activity.getActivityId()
            )
            activity.overridePendingTransition(R.anim.check_in_enter, R.anim.fade_out)
        }
    }.observeOn(AndroidSchedulers.mainThread()).cache().also {
        // Because of cache(), the block above runs only on the first subscription, and that is
        // when registration is launched, not when this method is called.
        single = it
    }
}
