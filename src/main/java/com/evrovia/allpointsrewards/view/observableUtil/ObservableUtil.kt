/*
 * Rx helpers for Android screens that gate network calls behind a connectivity check, wrap streams
 * with progress dialogs or plain callbacks on the main thread, and turn throwables into
 * user-facing messages. The connectivity check is one shared stream that shows a retry-or-quit
 * dialog until the network is up or the user quits. Each error handler takes a Throwable and
 * returns None when it has dealt with it or Some to pass it on, and createCombinedErrorHandler
 * chains them in a fixed order. Message dialogs share module state: the dialog now on screen and a
 * queue of dismiss callbacks. The create-safe builders give blocks an emitter that drops events
 * once the subscriber has disposed.
 */
@file:JvmName("ObservableUtil")

package com.evrovia.allpointsrewards.view.observableUtil

import android.app.Activity
import android.app.NotificationManager
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.net.ConnectivityManager
import android.os.Build
import android.support.v7.app.AlertDialog
import android.view.WindowManager
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.facebook.login.LoginManager
import com.evrovia.allpointsrewards.core.util.AppPreferences
import com.evrovia.allpointsrewards.core.social.twitter.TwitterApp
import com.evrovia.allpointsrewards.core.location.LocationUnavailableException
import com.evrovia.allpointsrewards.core.mixpanel.Event
import com.evrovia.allpointsrewards.functional.option.None
import com.evrovia.allpointsrewards.functional.option.Option
import com.evrovia.allpointsrewards.functional.option.Some
import com.evrovia.allpointsrewards.functional.option.flatMap
import com.evrovia.allpointsrewards.functional.option.some
import com.evrovia.allpointsrewards.model.ProfileData
import com.evrovia.allpointsrewards.model.ProfilePostBody
import com.evrovia.allpointsrewards.model.ProfileService
import com.evrovia.allpointsrewards.view.deviceIdOf
import com.evrovia.allpointsrewards.view.getRetailerName
import com.evrovia.allpointsrewards.view.nullIfBlank
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.MyDashboardScreen
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pay.ZipLineError
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.applyDialogTypefaces
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.applyProgressDialogTypeface
import com.evrovia.riiser.BuildConfig
import com.evrovia.riiser.R
import io.reactivex.Completable
import io.reactivex.CompletableTransformer
import io.reactivex.Maybe
import io.reactivex.MaybeEmitter
import io.reactivex.MaybeOnSubscribe
import io.reactivex.MaybeTransformer
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.SingleTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.schedulers.Schedulers
import io.realm.Realm
import io.realm.exceptions.RealmMigrationNeededException
import retrofit2.HttpException

/**
 * One-slot array that holds the connectivity check while it is in flight and is also the lock for
 * every read and write of that slot.
 */
private val connectivityObservables = arrayOfNulls<Observable<Unit>>(1)
/**
 * Dismiss callbacks waiting on the current message dialog, run in insertion order; the same lambda
 * instance added twice is stored and run once.
 */
private val pendingCallbacks = linkedSetOf<() -> Unit>()

/**
 * Message dialog now on screen, or null when none is shown; it is set and cleared without locking.
 */
private var currentDialog: AlertDialog? = null

/**
 * Returns false both when there is no active network (activeNetworkInfo is null) and when it is
 * down; a network that is still connecting counts as connected.
 */
fun Context.isNetworkConnected(): Boolean {
    val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val connection = manager.activeNetworkInfo?.isConnectedOrConnecting
    return connection ?: false
}

/**
 * The request is subscribed only after the connectivity check succeeds, so if the user picks Quit
 * the result fails with the abort error and no request is sent; work runs on the io scheduler and
 * results arrive on the main thread.
 */
fun <T> Context.withConnectivity(networkObservable: Single<T>, typeFaceRes: Int? = null): Single<T> =
        getConnectivitySingle(typeFaceRes).flatMap { networkObservable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()) }

/**
 * Same gating as withConnectivity for a Completable, always with the default dialog typeface.
 */
fun Activity.withConnectivityCompletable(networkObservable: Completable): Completable =
        getConnectivitySingle().flatMapCompletable { networkObservable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()) }

// All callers share one pending connectivity check; it is dropped once it emits or fails.
fun Context.getConnectivitySingle(typeFaceRes: Int? = null): Single<Unit> {
    synchronized(connectivityObservables) {
        if (connectivityObservables[0] == null) {
            // emit succeeds at once when connected; otherwise it shows a non-cancelable dialog
            // whose Try again button calls emit again, possibly showing a fresh dialog, and whose
            // Quit button fails the check with UserAbortException.
            val senc: Observable<Unit> = singleCreateSafe<Unit> {
                fun emit() {
                    if (isNetworkConnected())
                        onSuccess(Unit)
                    else {
                        val builder = AlertDialog.Builder(this@getConnectivitySingle)
                                .setTitle(getString(R.string.no_internet_connectivity))
                                .setMessage(getString(R.string.no_internet_connectivity_message))
                                .setPositiveButton(getString(R.string.try_again), DialogInterface.OnClickListener { _, _ -> emit() })
                                .setNegativeButton(getString(R.string.quit), DialogInterface.OnClickListener { _, _ -> onError(UserAbortException()) })
                                .setCancelable(false)
                        val dialog = builder.show()
                        if (typeFaceRes != null)
                            dialog.applyDialogTypefaces(typeFaceRes)
                    }

                }
                emit()
            }.subscribeOn(AndroidSchedulers.mainThread()).toObservable().replay().autoConnect()
            // replay().autoConnect() runs the check once, on this first internal subscription, and
            // replays its result to later callers; this subscriber clears the slot on success or
            // error so the next call starts a new check, and the identity test keeps it from
            // clearing a newer check.
            senc.observeOn(AndroidSchedulers.mainThread())?.subscribe({
                synchronized(connectivityObservables) {
                    if (senc == connectivityObservables[0]) {
                        connectivityObservables[0] = null
                    }
                }
            }) {
                synchronized(connectivityObservables) {
                    if (senc == connectivityObservables[0]) {
                        connectivityObservables[0] = null
                    }
                }
            }
            connectivityObservables[0] = senc
        }
        // first(Unit) turns the shared stream into a Single for this caller, falling back to Unit
        // if the stream completes without a value.
        return connectivityObservables[0]!!.first(Unit)
    }
}

/**
 * With the usual Option flatMap, a handler that returns None stops the chain, so the first
 * matching handler wins; the message handler at the end returns None for anything that reaches it.
 * The default display block uses showMessageDialog.
 */
fun Activity.createCombinedErrorHandler(displayMessageBlock: (String, () -> Unit) -> Unit =
                                                { message, onFinish ->
                                                    showMessageDialog(message, onFinish)
                                                },
                                        finishBlock: () -> Unit): (Throwable) -> Option<Throwable> = {
    Some(it)
            .flatMap(createUserAbortErrorHandler(finishBlock))
            .flatMap(createLocationErrorHandler(displayMessageBlock, finishBlock))
            .flatMap(createZiplineErrorHandler(displayMessageBlock, finishBlock))
            .flatMap(createServiceErrorHandler(displayMessageBlock, finishBlock))
            .flatMap(createRealmMigrationErrorHandler())
            .flatMap(createHttpErrorHandler(displayMessageBlock, finishBlock))
            .flatMap(createMessageErrorHandler(displayMessageBlock, finishBlock))
}

fun <T> Activity.singleWithProgressDialog(message: String,
                                          typeFaceRes: Int? = null): SingleTransformer<T, T> = let {
    // The dialog is built once when the transformer is made, so every stream composed with the
    // same transformer shows and dismisses that one dialog.
    val progressDialog = ProgressDialog(this)
    progressDialog.setMessage(message)
    progressDialog.setCancelable(false)
    SingleTransformer<T, T> { stream ->
        stream
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    progressDialog.show()
                    if (typeFaceRes != null)
                        progressDialog.applyProgressDialogTypeface(typeFaceRes)
                }
                .doFinally(Action {
                    // Dismissal is skipped while the activity is finishing; doFinally also runs on
                    // dispose, so a cancelled stream hides the dialog too.
                    if (!isFinishing)
                        progressDialog.dismiss()
                })
    }
}

fun <T> Activity.maybeWithProgressDialog(message: String,
                                         typeFaceRes: Int? = null): MaybeTransformer<T, T> = let {
    val progressDialog = ProgressDialog(this)
    progressDialog.setMessage(message)
    progressDialog.setCancelable(false)
    MaybeTransformer<T, T> { stream ->
        stream.observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    progressDialog.show()
                    if (typeFaceRes != null)
                        progressDialog.applyProgressDialogTypeface(typeFaceRes)
                }
                .doFinally {
                    if (!isFinishing)
                        progressDialog.dismiss()
                }
    }
}

/**
 * Like the progress-dialog transformers but with caller-supplied hooks; onFinish runs once on
 * success, empty completion, error or dispose.
 */
fun <T> maybeWithCallbacks(onSubscribed: () -> Unit,
                           onFinish: () -> Unit) = MaybeTransformer<T, T> { stream ->
    stream.observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { onSubscribed() }
            .doFinally { onFinish() }
}

fun <T> wrapSingleWithCallbacks(onSubscribed: () -> Unit,
                                onFinish: () -> Unit): SingleTransformer<T, T> = SingleTransformer { stream ->
    stream.observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { onSubscribed() }
            .doFinally(Action { onFinish() })
}

fun wrapCompletableWithCallbacks(onSubscribed: () -> Unit,
                                 onFinish: () -> Unit): CompletableTransformer = CompletableTransformer { stream ->
    stream.observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { onSubscribed() }
            .doFinally(Action { onFinish() })
}

/**
 * The abort raised by the connectivity dialog's Quit button only runs finishBlock, with no message
 * shown.
 */
fun createUserAbortErrorHandler(
        finishBlock: () -> Unit): (Throwable) -> Option<Throwable> = {
    if (it is UserAbortException) {
        finishBlock()
        None
    } else it.some()
}

/**
 * Catch-all: prints the stack trace in non-release builds, then always shows the generic message
 * and returns None.
 */
fun Activity.createMessageErrorHandler(displayMessageBlock: (String, () -> Unit)
-> Unit,
                                       finishBlock: () -> Unit): (Throwable) -> Option<Throwable> = {
    if (BuildConfig.BUILD_TYPE != "release") {
        it.printStackTrace()
    }
    Some(it).flatMap {
        displayMessageBlock(getString(R.string.something_went_wrong_message), finishBlock)
        None
    }
}

fun Activity.createHttpErrorHandler(displayMessageBlock: (String, () -> Unit)
-> Unit,
                                    finishBlock: () -> Unit): (Throwable) -> Option<Throwable> = {
    if (it is HttpException) {
        // 401 is handled as a lost session; other 4xx codes show the server's message unless it is
        // blank, e.g. a 404 with message "Not Found" shows that text, while 5xx and other codes
        // show the generic message.
        when (it.code()) {
            401 -> {
                Event.SignOut.send(this)
                // Inside with the receiver is the stored password, so the event records only
                // whether it is null or blank, never the password itself.
                with(AppPreferences.getPassword(this)) {
                    try {
                        Answers.getInstance().logCustom(CustomEvent("Logout By 401")
                                .putCustomAttribute("Login ID", AppPreferences.getUserKey(this@createHttpErrorHandler))
                                .putCustomAttribute("Is Password Null or Blank", (isNullOrBlank()).toString()))
                    } catch (e: Exception) {
                        // analytics failures do not stop the sign-out
                    }
                }
                // Clears in-memory tokens, notifications, stored preferences and the Facebook and
                // Twitter sessions before the message appears; finishBlock and the dashboard
                // launch wait until the user dismisses it.
                AllPointRewardsApplication.deviceIdentifier = null
                AllPointRewardsApplication.accountToken = null
                (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
                AppPreferences.logout(this)
                LoginManager.getInstance().logOut()
                TwitterApp(this).logout()
                displayMessageBlock(getString(R.string.re_authentication_message)) {
                    finishBlock()
                    val intent = Intent(this, MyDashboardScreen::class.java)
                    startActivity(intent)
                }
            }

            in 400..499 -> {
                // message() is the HTTP reason phrase, so a blank phrase falls back to the generic
                // text.
                displayMessageBlock(it.message()?.nullIfBlank() ?: getString(R.string.something_went_wrong_message),
                        finishBlock)
            }


            else -> {
                displayMessageBlock(getString(R.string.something_went_wrong_message),
                        finishBlock)
            }
        }
        None
    } else it.some()
}

/**
 * Wipes all Realm data in one transaction; the Completable's outcome is ignored, and the error is
 * consumed without a message or finishBlock.
 */
fun createRealmMigrationErrorHandler(): (Throwable) -> Option<Throwable> = {
    if (it is RealmMigrationNeededException) {
        Completable
                .fromCallable {
                    Realm.getDefaultInstance().use { realm ->
                        realm.beginTransaction()
                        realm.deleteAll()
                        realm.commitTransaction()
                    }
                }
                .subscribe({ }, { })
        None
    } else it.some()
}

fun Activity.createLocationErrorHandler(displayMessageBlock: (String, () -> Unit)
-> Unit,
                                        finishBlock: () -> Unit): (Throwable) -> Option<Throwable> = {
    if (it is LocationUnavailableException) {
        displayMessageBlock(getString(R.string.unable_to_get_location),
                finishBlock)
        None
    } else it.some()
}

/**
 * Shows the ZipLineError's own message, or the generic text when that message is null or blank.
 */
fun Activity.createZiplineErrorHandler(displayMessageBlock: (String, () -> Unit)
-> Unit,
                                       finishBlock: () -> Unit): (Throwable) -> Option<Throwable> = {
    if (it is ZipLineError) {
        displayMessageBlock(it.message.nullIfBlank() ?: getString(R.string.something_went_wrong_message),
                finishBlock)
        None
    } else it.some()
}

/**
 * Shows the service error's message, or the generic text when it is null or blank.
 */
fun Activity.createServiceErrorHandler(displayMessageBlock: (String, () -> Unit)
-> Unit,
                                       finishBlock: () -> Unit): (Throwable) -> Option<Throwable> = {
    if (it is OniServiceErrorMessage) {
        displayMessageBlock(it.message?.nullIfBlank() ?: getString(R.string.something_went_wrong_message),
                finishBlock)
        None
    } else it.some()
}

// Only one message dialog is shown at a time; callbacks of later calls run when it is dismissed.
fun Activity.showMessageDialog(message: String, onDismiss: () -> Unit,
                               typeFaceRes: Int? = null) {
    // A second call while a dialog is up shows nothing new and only queues its callback below, so
    // every queued callback runs together when the first dialog closes.
    if (currentDialog == null)
        try {
            currentDialog = AlertDialog.Builder(this).setMessage(message)
                    .setPositiveButton(getString(R.string.ok), null)
                    .setOnDismissListener {
                        // Callbacks run before currentDialog is cleared; a callback that calls
                        // showMessageDialog again still sees the old dialog and only queues.
                        pendingCallbacks.forEach { it() }
                        pendingCallbacks.clear()
                        currentDialog = null
                    }.show()
            if (typeFaceRes != null)
                currentDialog?.applyDialogTypefaces(typeFaceRes)
        } catch (e: WindowManager.BadTokenException) {
            pendingCallbacks.forEach { it() }
            pendingCallbacks.clear()
            currentDialog = null
        }
    // Queued after the dialog is shown; its dismiss listener runs the queue later.
    pendingCallbacks.add(onDismiss)
}

/**
 * Succeeds with Unit when the positive button is tapped and completes empty on any other
 * dismissal; after a success the dismiss listener's onComplete is dropped by the safe emitter.
 */
fun Context.createConfirmDialog(title: String, message: String, positive: String,
                                negative: String? = null): Maybe<Unit> {
    // Kept outside the block so doFinally can close the dialog when the subscriber disposes before
    // the user answers.
    var dialog: AlertDialog? = null
    return maybeCreateSafe<Unit> {
        val builder = AlertDialog.Builder(this@createConfirmDialog)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive, DialogInterface.OnClickListener { _, _ -> onSuccess(Unit) })
                .setOnDismissListener { onComplete() }
        if (negative != null) {
            // Passing a null listener lets the negative button just dismiss, which completes the
            // Maybe empty.
            builder.setNegativeButton(negative, null)
        }
        dialog = builder.show()
    }
            .subscribeOn(AndroidSchedulers.mainThread())
            .doFinally { dialog?.dismiss() }
}

/**
 * Builds the profile body from the retailer name, account token, device id and device model, sent
 * as "manufacturer model"; a null location sends null latitude and longitude, and the call waits
 * on the connectivity dialog when offline.
 */
fun Activity.postProfile(location: Location?): Single<ProfileData> {
    val context: Context = this
    return context
            .withConnectivity(
                    AllPointRewardsApplication.getInstance()
                            .apiClient.retrofit
                            .create(ProfileService::class.java)
                            .postProfile(ProfilePostBody(
                                    AppRetailerId = context.getRetailerName(),
                                    AppVersion = "5.8.12",
                                    AuthKey = "BUS_ID_PLACEHOLDER",
                                    ConsumerId = AllPointRewardsApplication.accountToken,
                                    DeviceId = deviceIdOf(context),
                                    Latitude = location?.latitude?.toString(),
                                    Longitude = location?.longitude?.toString(),
                                    LoginId = AllPointRewardsApplication.deviceIdentifier,
                                    Miles = "0",
                                    ModelNumber = "${Build.MANUFACTURER} ${Build.MODEL}",
                                    OSVersion = Build.VERSION.RELEASE, OSType = "Android")))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
}

// The emitter passed to the block ignores events after disposal; errors thrown by the block are emitted.
fun <T> singleCreateSafe(block: SingleEmitter<T>.() -> Unit): Single<T> = Single.create<T> {
    // Kotlin delegation forwards every other emitter method to the real one; only the terminal
    // events are guarded by isDisposed.
    val emitter = object : SingleEmitter<T> by it {
        override fun onSuccess(t: T) {
            if (!it.isDisposed)
                it.onSuccess(t)
        }

        override fun onError(t: Throwable) {
            if (!it.isDisposed)
                it.onError(t)
        }
    }
    // An exception thrown by the block becomes onError, which is dropped when the subscriber has
    // already disposed.
    try {
        block(emitter)
    } catch (e: Throwable) {
        emitter.onError(e)
    }
}

fun <T> maybeCreateSafe(block: MaybeEmitter<T>.() -> Unit): Maybe<T> = Maybe.create(MaybeOnSubscribe<T> {
    // Same guarding as singleCreateSafe, adding onComplete so a Maybe can end empty.
    val emitter = object : MaybeEmitter<T> by it {
        override fun onSuccess(t: T) {
            if (!it.isDisposed)
                it.onSuccess(t)
        }

        override fun onComplete() {
            if (!it.isDisposed)
                it.onComplete()
        }

        override fun onError(t: Throwable) {
            if (!it.isDisposed)
                it.onError(t)

        }
    }
    try {
        block(emitter)
    } catch (e: Throwable) {
        emitter.onError(e)
    }
})

fun <T> observableCreateSafe(block: ObservableEmitter<T>.() -> Unit): Observable<T> = Observable.create(ObservableOnSubscribe<T> {
    // Guards onNext as well, so a block that keeps emitting after disposal sends nothing further.
    val emitter = object : ObservableEmitter<T> by it {

        override fun onNext(t: T) {
            if (!it.isDisposed)
                it.onNext(t)
        }

        override fun onComplete() {
            if (!it.isDisposed)
                it.onComplete()
        }

        override fun onError(t: Throwable) {
            if (!it.isDisposed)
                it.onError(t)
        }
    }
    // A throw from the block ends the stream with that error unless it is already disposed.
    try {
        block(emitter)
    } catch (e: Throwable) {
        emitter.onError(e)
    }
})
