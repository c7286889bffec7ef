/*
 * Gathers top-level helpers for formatting text, distances and prices, building intents, tinting
 * drawables, reading device and locale facts, making HTTP calls through the application's shared
 * OkHttp client, and checking whether geofencing can run and whether the device looks emulated or
 * rooted. Several helpers come in pairs, an extension plus a plain function under a different
 * @JvmName, so both forms can exist without a JVM signature clash. Default SharedPreferences hold
 * the metric choice and the cached device id, while a separate "login_shared_pref" file holds the
 * logged-in user key. The HTTP helpers count only status 200 as success, either as an Either
 * result or as a Single that runs on the io scheduler and delivers on the main thread.
 */
@file:JvmName("ViewUtilsKt")

package com.evrovia.allpointsrewards.view

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.content.res.TypedArray
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.preference.PreferenceManager
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.app.FragmentManager
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.drawable.DrawableCompat
import android.support.v7.app.AlertDialog
import android.telephony.TelephonyManager
import android.text.Html
import android.text.Spanned
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.TextView

import com.crashlytics.android.Crashlytics
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.gson.Gson
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.evrovia.allpointsrewards.core.config.isDistanceUnitConversionEnabled
import com.evrovia.allpointsrewards.core.config.isGeofenceEnabled
import com.evrovia.allpointsrewards.core.util.AppPreferences
import com.evrovia.allpointsrewards.functional.async.runAsync
import com.evrovia.allpointsrewards.functional.conditional.whenTrue
import com.evrovia.allpointsrewards.functional.either.Either
import com.evrovia.allpointsrewards.functional.either.Left
import com.evrovia.allpointsrewards.functional.either.Right
import com.evrovia.allpointsrewards.functional.either.UnitRight
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.registrationScreen.util.Country
import com.evrovia.allpointsrewards.view.getDeviceId as deviceIdExt
import com.evrovia.riiser.BuildConfig
import com.evrovia.riiser.R
import com.squareup.picasso.Picasso

import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.SingleOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.Serializable
import java.util.UUID
import java.util.concurrent.TimeUnit

import kotlin.math.max

import okhttp3.Request
import okhttp3.RequestBody

import org.json.JSONException
import org.json.JSONObject

/**
 * One Gson instance that toJson reuses for every serialization.
 */
val gsonInstance = Gson()

/**
 * Returns null when the retailer string resource is empty or whitespace only.
 */
fun Context.getRetailerName(): String? = nullIfBlank(getString(R.string.app_retailer_value))

internal fun withHttpScheme(s: String?) = s?.let { if ("^https?://".toRegex(RegexOption.IGNORE_CASE).containsMatchIn(it)) s else "https://" + s }

inline fun logException(throwable: Throwable) = Crashlytics.logException(throwable)

/**
 * Without the distinct JVM name, this extension and the top-level logException(Throwable) would
 * compile to the same static signature.
 */
@JvmName("logExceptionOf")
fun Throwable.logException(): Unit = logException(this)

inline fun logMessage(message: String) = Crashlytics.log(message)

/**
 * Branches are tried in order, so the first matching type wins. A value that is both Serializable
 * and Parcelable is stored as Serializable, and a Bundle is caught by the Serializable check only
 * if it implements it. Null values are skipped without adding a key. Any other type throws, and
 * the message names the key and the class.
 */
fun putIntentExtras(intent: Intent, params: Array<out Pair<String, Any?>>) {
    for (param in params) {
        val key = param.first
        val value = param.second
        when (value) {
            null -> Unit
            is Int -> intent.putExtra(key, value)
            is Long -> intent.putExtra(key, value)
            is CharSequence -> intent.putExtra(key, value)
            is String -> intent.putExtra(key, value)
            is Float -> intent.putExtra(key, value)
            is Double -> intent.putExtra(key, value)
            is Char -> intent.putExtra(key, value)
            is Short -> intent.putExtra(key, value)
            is Boolean -> intent.putExtra(key, value)
            is Serializable -> intent.putExtra(key, value)
            is Bundle -> intent.putExtra(key, value)
            is Parcelable -> intent.putExtra(key, value)
            is Array<*> -> when {
                // isArrayOf checks the array's runtime component type, so only typed arrays of
                // these element types are accepted here. An Array<Any> holding strings falls
                // through to the throw.
                value.isArrayOf<CharSequence>() -> intent.putExtra(key, value)
                value.isArrayOf<String>() -> intent.putExtra(key, value)
                value.isArrayOf<Parcelable>() -> intent.putExtra(key, value)
                else -> throw Exception("Intent extra $key has wrong type ${value.javaClass.name}")
            }
            is IntArray -> intent.putExtra(key, value)
            is LongArray -> intent.putExtra(key, value)
            is FloatArray -> intent.putExtra(key, value)
            is DoubleArray -> intent.putExtra(key, value)
            is CharArray -> intent.putExtra(key, value)
            is ShortArray -> intent.putExtra(key, value)
            is BooleanArray -> intent.putExtra(key, value)
            else -> throw Exception("Intent extra $key has wrong type ${value.javaClass.name}")
        }
    }
}

/**
 * Maps null, "" and whitespace-only strings to null and returns every other string unchanged. For
 * example "  " becomes null and " a " stays " a ".
 */
fun nullIfBlank(s: String?) = s.takeIf { !it.isNullOrBlank() }

@JvmName("nullIfBlankOf")
fun String?.nullIfBlank(): String? = nullIfBlank(this)

/**
 * Property form of the same check, so callers can write s.nullIfBlank without parentheses.
 */
val String?.nullIfBlank: String? get() = nullIfBlank(this)

/**
 * A value stored with setMetricSelected always wins. Without one, the default comes from the
 * locale country, so "US" yields false and "DE" yields true.
 */
fun Context.isMetricCountry(): Boolean {
    val preferences = PreferenceManager.getDefaultSharedPreferences(this)
    val metric = when (getLocaleCountry()) {
        "US", "MM", "LR" -> false // Countries that default to non-metric units
        else -> true
    }
    return preferences.getBoolean("isMetricSelected", metric)
}

fun Context.setMetricSelected(isMetricSelected: Boolean) {
    PreferenceManager.getDefaultSharedPreferences(this)
            .edit().putBoolean("isMetricSelected", isMetricSelected).apply()
}

/**
 * Negative numbers format to an empty string. Numbers below 10 use distance_format_f and larger
 * ones use far_distance_format_f, so 3.2 and 12 take different formats. A string that does not
 * parse as a number is passed as text to distance_format_s. The result then goes through
 * localizeDistanceUnits.
 */
fun formatDistance(distance: String?, context: Context): String {
    val f = distance?.toFloatOrNull()
    val formatted = f?.let {
        if (f < 0) "" else String.format(
                context.getString(
                        if (f < 10) {
                            R.string.distance_format_f
                        } else {
                            R.string.far_distance_format_f
                        }
                ),
                it
        )
    } ?: String.format(context.getString(R.string.distance_format_s), distance!!)

    return formatted.localizeDistanceUnits(context)
}

@JvmName("formatDistanceOf")
fun String?.formatDistance(context: Context): String = formatDistance(this, context)

fun String.localizeDistanceUnits(context: Context): String {

    // Leaves the text unchanged unless conversion is enabled and the user or locale prefers
    // metric.
    if (!context.isDistanceUnitConversionEnabled || !context.isMetricCountry()) {
        return this
    }

    val mi = context.getString(R.string.mi)
    val mile = context.getString(R.string.mile)
    val miles = context.getString(R.string.miles)
    val km = context.getString(R.string.km)
    val kilometer = context.getString(R.string.kilometer)
    val kilometers = context.getString(R.string.kilometers)

    // Group 1 and group 6 are the boundary before and after (start or end of text, whitespace, or
    // a quote), group 2 is the number, group 4 is an optional "+", and group 5 is the unit word.
    // The localized unit strings are inserted into the pattern as they stand.
    val regex = Regex(
            "(^|\\s|\")(([0-9]*\\.)?[0-9]+)(\\+)?\\s($mi|$mile|$miles)($|\\s|\")",
            RegexOption.IGNORE_CASE)

    // Worked example: "2.5 miles" gives 4.02336 km, from 2 digits in the input and 1 digit before
    // the point, so 1 decimal. "%.1f" gives "4.0", which trims to "4", and the text becomes "4
    // kilometers". "10+ mi" gives 16.09344 km, 0 decimals, "16", and the text becomes "16+ km".
    return regex.replace(this) { match ->

        val distanceKm = match.groupValues[2].toDouble() * 1.609344

        // Use the number of significant figures in input as the upper bound of the number of significant figures in
        // the output.
        val maxSignificantDigits = match.groupValues[2].filter { it.isDigit() }.length
        // Counts the integer digits of the kilometer value, which use up part of the
        // significant-digit budget.
        val largeFiguresInDistanceKm = distanceKm.toString().split(".")[0].length
        val maxDecimals = max(maxSignificantDigits - largeFiguresInDistanceKm, 0)

        // Zero is special-cased so that trimming zeros never leaves an empty string.
        val formattedDistanceKm = if (distanceKm == 0.0) {
            "0"
        } else {
            "%.${maxDecimals}f".format(distanceKm).let { if ("." in it) it.trimEnd('0').removeSuffix(".") else it }
        }

        // The abbreviation maps to the abbreviation, while the full words take singular or plural
        // based on the rounded value, so "1 kilometer" but "2 kilometers".
        val units = when (match.groupValues[5]) {
            mi -> km
            mile, miles -> if (formattedDistanceKm.toDouble() == 1.0) kilometer else kilometers
            else -> ""
        }

        "${match.groupValues[1]}$formattedDistanceKm${match.groupValues[4]} $units${match.groupValues[6]}"
    }
}

fun Int.clampColorChannel(): Int = Math.min(Math.max(this, 0), 255)
/**
 * Multiplies each RGB channel by factor, truncates, and clamps to 0..255. For example 0xFF8040C0
 * with 0.25 gives R 128→32, G 64→16, B 192→48, with alpha 0xFF kept. A factor of 2.0 on a channel
 * of 200 clamps at 255.
 */
fun scaleColor(color: Int, factor: Double = 0.25): Int {
    // Alpha is kept, each color channel is scaled
    return (0xFF000000.toInt() and color) or
            (factor.times(color shr 16 and 0xFF).toInt().clampColorChannel() shl 16) or
            (factor.times(color shr 8 and 0xFF).toInt().clampColorChannel() shl 8) or
            factor.times(color and 0xFF).toInt().clampColorChannel()
}

fun Activity.animateStatusBarColor(
        fromColor: Int,
        toColor: Int,
        duration: Int = resources.getInteger(android.R.integer.config_shortAnimTime)
) {
    // ValueAnimator.ofArgb and Window.statusBarColor need API 21, so older devices keep their
    // color and nothing animates.
    if (isLollipopOrLater()) {
        ValueAnimator.ofArgb(fromColor, toColor).apply {
            this.duration = duration.toLong()
            addUpdateListener { animator ->
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                window.statusBarColor = animator.animatedValue as Int
            }
        }.start()
    }
}

/**
 * The result is cached in a variable captured by the returned lambda, so each call to memoize gets
 * its own cache. func runs again on later calls for as long as the cached value is still null.
 */
inline fun <T> memoize(crossinline func: () -> T): () -> T {
    var value: T? = null
    return {
        if (value == null) {
            value = func()
        }
        value!!
    }
}

@SuppressLint("HardwareIds")
fun Context.getDeviceId(): String {
    val sp = PreferenceManager.getDefaultSharedPreferences(this)
    val deviceId = sp.getString("device_id_shared_pref", null)
    return deviceId ?: run {
        val id = try {
            Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        } catch (t: Throwable) {
            logException(t)
            UUID.randomUUID().toString()
        }
        sp.edit().putString("device_id_shared_pref", id).apply()
        id
    }
}

/**
 * Context.getDeviceId() (API 34) is an Int member that hides the extension in Kotlin, so Kotlin callers use this one.
 */
fun deviceIdOf(context: Context): String = context.deviceIdExt()

/**
 * A stored country code is used while its retrieval time is less than three days old. Otherwise,
 * or when it is null, the telephony network country is used, and after that the locale country.
 */
internal fun Context.getCountryIso(): String {
    return run {
        whenTrue(
                System.currentTimeMillis() - AppPreferences.getCountryCodeRetrievalTime(this) < TimeUnit.DAYS.toMillis(3)
        )?.let { AppPreferences.getCountryCode(this) }
                ?: getSystemService(Context.TELEPHONY_SERVICE).let { it as? TelephonyManager }
                        ?.networkCountryIso
    } ?: getLocaleCountry()
}

fun Context.getLocaleCountry(): String {
    // From API 24 the configuration holds a locale list, and the first entry is the primary
    // locale. Earlier versions expose only the deprecated single locale.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        resources.configuration.locales[0].country
    else
        @Suppress("DEPRECATION") resources.configuration.locale.country
}

/**
 * Prefixes a dollar sign to the superscripted price. TextUtils.concat keeps the spans of the HTML
 * result.
 */
internal fun formatCurrency(price: String?): CharSequence = TextUtils.concat("$", toSuperscriptPrice(price))

/**
 * mutate() gives the wrapped drawable its own state, so tinting it does not tint other drawables
 * loaded from the same resource.
 */
internal fun Activity.getTintedDrawable(drawableId: Int, colorId: Int = R.color.black_87) : Drawable? {
    return ContextCompat.getDrawable(this, drawableId)?.let { drawable ->
        DrawableCompat.wrap(drawable).mutate().also {
            DrawableCompat.setTint(it, ContextCompat.getColor(this, colorId))
        }
    }
}

/**
 * The price is normalized through Float.toString before splitting. "12.345" gives whole "12" and
 * fraction ".345", which renders as "12.34" with "5" superscripted. "3.50" becomes "3.5" with an
 * empty superscript. "7" becomes "7.0", whose ".0" trims away to leave "7". Strings that do not
 * parse, or whose Float text uses exponent notation, give null.
 */
internal fun toSuperscriptPrice(price : String?) : Spanned? {
    return price?.toFloatOrNull()?.toString()
            ?.let { Regex("""^(\d*)(\.\d*)$""").find(it)}
            ?.groupValues
            ?.let { groupValues ->
                val whole = groupValues.getOrNull(1) ?: ""
                // take(4) keeps the point plus at most three decimals. Trailing zeros and then a
                // bare point are removed.
                val fraction = groupValues.getOrNull(2)
                        ?.take(4)
                        ?.trimEnd('0')
                        ?.trimEnd('.') ?: ""
                // A fourth fraction character (third decimal) goes into the superscript
                val (cents, superscript) = if (fraction.length == 4) {
                    Pair(fraction.dropLast(1), fraction.last().toString())
                } else {
                    Pair(fraction, "")
                }
                "$whole$cents<sup><small>$superscript</small></sup>"
            }
            ?.let { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(it, Html.FROM_HTML_MODE_LEGACY) else Html.fromHtml(it) }
}

/**
 * block returns Unit, which is never null, so failure runs only when the price cannot be parsed or
 * rendered.
 */
internal fun String?.whenHtmlParsed(block: (Spanned) -> Unit, failure: (() -> Unit)?) : Unit? =
    toSuperscriptPrice(this)?.let(block) ?: failure?.invoke()

/**
 * Pops the back stack; true when something was popped. Any throwable is logged and read as false.
 */
internal val FragmentManager.poppedBackStackSafely : Boolean get() = try { popBackStackImmediate() } catch (be : Throwable) {
    logException(be); false
}

@JvmName("poppedBackStackSafelyOf")
internal fun poppedBackStackSafely(fragmentManager: FragmentManager): Boolean = fragmentManager.poppedBackStackSafely

/**
 * Maps density to the nearest bucket at or below it. 2.625 gives XXHDPI, 1.0 gives MDPI, and any
 * density from 0 up to just under 1.5, including 0.75, also gives MDPI. Only a negative density
 * gives null.
 */
fun Context.getDensityName(): String? {
    val density = resources.displayMetrics.density
    if (density >= 3.5f) {
        return "XXXHDPI"
    }
    if (density >= 2.625f) {
        return "XXHDPI"
    }
    if (density >= 2.0f) {
        return "XHDPI"
    }
    if (density >= 1.5f) {
        return "HDPI"
    }
    return if (density >= 0.0f) {
        "MDPI"
    } else null
}

/**
 * Used to guard APIs introduced in API 21.
 */
inline fun isLollipopOrLater() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP

fun Activity.toggleKeyboard() {
    (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
}

/**
 * The keyboard is hidden only for the focused view's window. With no focused view, a null token is
 * passed.
 */
fun Activity.hideKeyboard() {
    (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow((currentFocus)?.windowToken, 0)
}

/**
 * The result is set before finish() so that the caller receives it. The next activity, when given,
 * is started before this one finishes.
 */
fun Activity.finishWithResult(nextActivity: Intent?, resultCode: Int, resultData: Intent?) {
    setResult(resultCode, resultData)
    nextActivity?.let { startActivity(it) }
    finish()
}

/**
 * hashCode can be negative, so the id lies between -65534 and 65534.
 */
@Suppress("NOTHING_TO_INLINE")
inline fun Activity.getActivityId(): Int = hashCode() % 65535

/**
 * Reads from the separate "login_shared_pref" file, not from default preferences. The result is
 * null when no user key is stored.
 */
fun Context.getLoggedInUserKey(): String? =
    getSharedPreferences("login_shared_pref", Context.MODE_PRIVATE)
            .getString("loggedin_userkey", null)

@JvmName("loggedInUserKeyOf")
fun getLoggedInUserKey(context: Context): String? = context.getLoggedInUserKey()

/**
 * GONE removes the view from layout, so a blank value does not leave an empty gap.
 */
fun TextView.setTextOrHide(text: String?) {
    if (text.isNullOrBlank()) {
        visibility = View.GONE
    } else {
        this.text = text
        visibility = View.VISIBLE
    }
}

/**
 * LOW and MEDIUM both report MDPI. Every density other than LOW, MEDIUM and HIGH, including tvdpi
 * and the xx buckets, reports XHDPI.
 */
fun Activity.getDensityBucket(): String {
    return when (getDensityDpi()) {
        DisplayMetrics.DENSITY_LOW, DisplayMetrics.DENSITY_MEDIUM -> {
            "MDPI"
        }
        DisplayMetrics.DENSITY_HIGH -> {
            "HDPI"
        }
        else -> {
            "XHDPI"
        }
    }
}

fun Activity.getDensityDpi(): Int {
    val metrics = DisplayMetrics()
    windowManager.defaultDisplay.getMetrics(metrics)
    return metrics.densityDpi
}

/**
 * Entries that are not resource references become -1. The array is recycled afterwards, so it must
 * not be used again.
 */
fun TypedArray.toResourceIdList(): List<Int> =
        (0 until length()).map { getResourceId(it, -1) }.also { recycle() }

/**
 * Stops at the shortest of the three inputs. For example, 5 elements zipped with arrays of 3 and 4
 * give 3 triples. The initial capacity is the collection size, or 10 for a plain Iterable, capped
 * at that shortest length.
 */
fun <T, R, S> Iterable<T>.zip3(other1: Array<R>, other2: Array<S>): List<Triple<T, R, S>> {
    var index = 0
    val size = Math.min(other1.size, other2.size)
    val list = ArrayList<Triple<T, R, S>>(Math.min(sizeOrDefault(10), size))
    for (element in this) {
        if (index >= size) break
        list.add(Triple(element, other1[index], other2[index]))
        index++
    }
    return list
}

fun <T> Iterable<T>.sizeOrDefault(default: Int): Int = if (this is Collection<*>) size else default

/**
 * Uses the system display metrics instead of a Context, so the conversion ignores per-context
 * configuration.
 */
fun dpToPx(dp: Float) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().displayMetrics)

inline fun dpToPxInt(dp: Int) = dpToPx(dp.toFloat()).toInt()

inline fun <K, V> Map<K, V>?.nullIfEmpty(): Map<K, V>? = this?.takeIf { it.isNotEmpty() }

internal inline fun getStringExtra(intent: Intent?, k: String): String? = intent?.getStringExtra(k)

internal inline fun <reified A : Parcelable> getParcelableExtra(intent: Intent?, k: String): A? = intent?.getParcelableExtra(k)

/**
 * Loads the drawable from the application instance, so no Activity is needed. The wrapped drawable
 * is mutated before tinting so the tint stays local to it.
 */
inline fun getAppTintedDrawable(drawableId: Int, colorId: Int): Drawable? {
    return ContextCompat.getDrawable(AllPointRewardsApplication.getInstance(), drawableId)?.let { drawable ->
        DrawableCompat.wrap(drawable)?.also {
            DrawableCompat.setTint(it.mutate(), ContextCompat.getColor(AllPointRewardsApplication.getInstance(), colorId))
        }
    }
}

/**
 * Returns the previous brightness so the caller can restore it. Returns null, and changes nothing,
 * when writing is not permitted or the current value cannot be read (the -1 default).
 */
internal inline fun setScreenBrightness(brightness: Int): Int? {
    if (!canWriteSettings()) return null
    return AllPointRewardsApplication.getInstance().contentResolver.let {
        val value = Settings.System.getInt(it, Settings.System.SCREEN_BRIGHTNESS, -1)
        if (value != -1) {
            Settings.System.putInt(it, Settings.System.SCREEN_BRIGHTNESS, brightness)
            value
        } else {
            null
        }
    }
}

/**
 * Before API 23, WRITE_SETTINGS was granted at install time, so no runtime check applies.
 */
internal inline fun canWriteSettings(): Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            Settings.System.canWrite(AllPointRewardsApplication.getInstance())
        else true

/**
 * Formats the number in national style for the country's region. Input that libphonenumber cannot
 * parse is returned unchanged.
 */
internal inline fun formatPhoneNumber(country: Country, phoneNumber: String): String {

    return try {
        PhoneNumberUtil.getInstance().run {
            format(parse(phoneNumber, country.code), PhoneNumberUtil.PhoneNumberFormat.NATIONAL)
        }
    }
    catch (e: NumberParseException) {
        phoneNumber
    }
}

/**
 * The previously installed listener, when there is one, runs before f for each focus change.
 */
internal inline fun chainFocusListener(
        listener: View.OnFocusChangeListener?,
        crossinline f: (View, Boolean) -> Unit
): View.OnFocusChangeListener =
        View.OnFocusChangeListener { view, hasFocus ->
            listener?.let { it.onFocusChange(view, hasFocus) }
            f(view, hasFocus)
        }

/**
 * With no previous listener, the new one is returned as it is. Otherwise both receive every
 * callback, previous first.
 */
internal fun chainItemSelectedListener(previous: AdapterView.OnItemSelectedListener?, listener: AdapterView.OnItemSelectedListener) =
    previous?.let {
        object: AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>) { previous.onNothingSelected(parent); listener.onNothingSelected(parent) }
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                previous.onItemSelected(parent, view, position, id)
                listener.onItemSelected(parent, view, position, id)
            }
        }
    } ?: listener

/**
 * Blocks the calling thread until the response arrives. Any status other than 200, even another
 * 2xx, becomes Left(OkHttpException). Only IOException is caught, so other exceptions propagate to
 * the caller.
 */
fun fetchUrl(uri: Uri): Either<Exception, String> =
    try {
        AllPointRewardsApplication.getInstance().apiClient.httpClient.newCall(
                Request.Builder().url(uri.toString()).get().build()
        ).execute().let {
            if (it.code() == 200)
                Right(it.body()!!.string())
            else
                Left(OkHttpException(it))
        }
    }
    catch (exception: IOException) {
        Left(exception)
    }

/**
 * setCancellable ties disposal of the subscription to cancelling the HTTP call. tryOnError drops
 * the failure when the subscriber has already been disposed, for example when cancellation makes
 * execute() throw.
 */
internal fun fetchUrlSingle(uri: Uri): Single<String> =
        Single.create(
                SingleOnSubscribe<String> { singleEmitter ->
                    try {
                        AllPointRewardsApplication.getInstance().apiClient.httpClient.newCall(
                                Request.Builder().url(uri.toString()).get().build()
                        ).let { call ->
                            singleEmitter.setCancellable(call::cancel)
                            call.execute().let {
                                if (it.code() == 200)
                                    singleEmitter.onSuccess(it.body()!!.string())
                                else
                                    singleEmitter.onError(OkHttpException(it))
                            }
                        }
                    }
                    catch (exception: IOException) {
                        singleEmitter.tryOnError(exception)
                    }
                }
        ).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

/**
 * Same rules as fetchUrl, but sends requestBody with POST.
 */
fun postRequest(uri: Uri, requestBody: RequestBody): Either<Exception, String> =
        try {
            AllPointRewardsApplication.getInstance().apiClient.httpClient.newCall(
                    Request.Builder().url(uri.toString()).post(requestBody).build()
            ).execute().let {
                if (it.code() == 200)
                    Right(it.body()!!.string())
                else
                    Left(OkHttpException(it))
            }
        }
        catch (exception: IOException) {
            Left(exception)
        }

/**
 * Same cancellation and threading as fetchUrlSingle, but sends requestBody with POST.
 */
internal fun postRequestSingle(uri: Uri, requestBody: RequestBody): Single<String> =
        Single.create(
                SingleOnSubscribe<String> { singleEmitter ->
                    try {
                        AllPointRewardsApplication.getInstance().apiClient.httpClient.newCall(
                                Request.Builder().url(uri.toString()).post(requestBody).build()
                        ).let { call ->
                            singleEmitter.setCancellable(call::cancel)
                            call.execute().let {
                                if (it.code() == 200)
                                    singleEmitter.onSuccess(it.body()!!.string())
                                else
                                    singleEmitter.onError(OkHttpException(it))
                            }
                        }
                    }
                    catch (wrappedException: IOException) {
                        singleEmitter.tryOnError(wrappedException)
                    }
                }
        ).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

/**
 * Picasso's synchronous get() blocks on the io scheduler. Each request gets a fresh tag so that
 * disposal cancels only this load. The cancel is posted to the main thread because Picasso
 * requires cancel calls to run there. Any failure, including a failed load, is emitted as an
 * error.
 */
internal inline fun loadBitmap(url: String): Single<Bitmap> {
    val s = SingleOnSubscribe<Bitmap> { singleEmitter ->
        try {
            Picasso.get().run {
                val requestTag = Any()
                singleEmitter.setCancellable {
                    Completable.fromCallable { this.cancelTag(requestTag) }.subscribeOn(AndroidSchedulers.mainThread()).subscribe()
                }
                this.load(url).tag(requestTag).get().let {
                    singleEmitter.onSuccess(it)
                }
            }
        } catch (e: Exception) {
            singleEmitter.onError(e)
        }
    }
    return Single.create(s).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}

/**
 * Treats a path as executable when a process can be started from it. The process is destroyed
 * right away, and any throwable means false.
 */
fun canExecute(path: String): Boolean {
    val isExecutable = try {
        Runtime.getRuntime().exec(path)?.destroy()
        true
    }
    catch (_: Throwable) {
        false
    }
    return isExecutable
}

/**
 * The first matching build property decides, and its Left text says which one matched. Right means
 * no emulator sign was found.
 */
fun detectEmulator(): Either<String, Unit> =
    when {
        Build.FINGERPRINT.startsWith("generic") -> Left("fingerprint \"generic\"")
        Build.FINGERPRINT.startsWith("unknown") -> Left("fingerprint \"unknown\"")
        Build.MODEL.contains("google_sdk") -> Left("model \"google_sdk\"")
        Build.MODEL.contains("Emulator") -> Left("model \"Emulator\"")
        Build.MODEL.contains("Android SDK built for x86") -> Left("model \"Android SDK built for x86\"")
        Build.MANUFACTURER.contains("Genymotion") -> Left("manufacturer Genymotion")
        Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic") -> Left("brand \"generic\" and device \"generic\"")
        "google_sdk" == Build.PRODUCT -> Left("product \"google_sdk\"")
        else -> UnitRight
    }

/**
 * Returns the Left reason from the first check that finds a sign of root.
 */
fun detectRoot(): Either<String, Unit> {
    // Each check only runs while the previous ones found nothing
    var result: Either<String, Unit> = checkTestKeys()
    if (result is Right) result = checkSuBinaryPaths()
    if (result is Right) result = checkSuExecutable()
    if (result is Right) result = checkWhichSu()
    return result
}

private fun checkTestKeys(): Either<String, Unit> =
        if (Build.TAGS?.contains("test-keys") == true)
            Left("tags contains test-keys")
        else
            UnitRight

/**
 * Only paths that exist are tried, and the first one that can be launched is reported.
 */
private fun checkSuBinaryPaths(): Either<String, Unit> =
        listOf(
                "/sbin/su",
                "/system/bin/su",
                "/system/xbin/su",
                "/data/local/xbin/su",
                "/data/local/bin/su",
                "/system/sd/xbin/su",
                "/system/bin/failsafe/su",
                "/data/local/su",
                "/su/bin/su"
        )
            .filter { java.io.File(it).exists() }
            .firstOrNull { canExecute(it) }
            ?.let { Left("$it is executable") } ?: UnitRight

private fun checkSuExecutable(): Either<String, Unit> = whenTrue(canExecute("su")) ?.let { Left("su is executable") } ?: UnitRight

/**
 * Runs "which su" and treats the first output line as a path to try launching. The process is
 * destroyed after its output is read. Any throwable, a missing binary, or empty output counts as
 * no finding.
 */
private fun checkWhichSu(): Either<String, Unit> =
        try {
            Runtime.getRuntime().exec(arrayOf("/system/xbin/which", "su"))
                ?.let { process ->
                    (process.inputStream
                            ?.let { BufferedReader(InputStreamReader(it)).readLine() }
                            ?.let { path -> whenTrue(canExecute(path)) ?.let { Left("$path is executable") } }
                            ?: UnitRight)
                            .also { process.destroy() }
                }
                ?: UnitRight
        }
        catch (_: Throwable) {
            UnitRight
        }

/**
 * Malformed JSON comes back as Left instead of throwing.
 */
inline fun parseJson(string: String): Either<JSONException, JSONObject> =
        try {
            Right(JSONObject(string))
        }
        catch (e: JSONException) {
            Left(e)
        }

inline fun <A> toJson(value: A): String {
    return gsonInstance.toJson(value)
}

@JvmName("toJsonOf")
fun Any?.toJson(): String = toJson(this)

/**
 * Returns the first reason geofencing cannot run, in this order: feature toggle, location
 * services, Play Services, fine-location permission. Returns null when nothing blocks it.
 */
inline fun Context.getGeofenceBlockReason() : String? {
    if (!isGeofenceEnabled) return "geofence feature toggle disabled"
    // Keeps this value, which counts as enabled, when the mode can't be read
    var locationMode = 99
    // From KitKat, the location mode is checked, and both off and sensors-only modes block
    // geofencing. Earlier versions require the network provider to be in the allowed-providers
    // list.
    val locationsAllowed = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        try {
            locationMode = Settings.Secure.getInt(contentResolver, Settings.Secure.LOCATION_MODE)
        } catch (e: Settings.SettingNotFoundException) {
            e.printStackTrace()
        }

        locationMode != Settings.Secure.LOCATION_MODE_OFF && locationMode != Settings.Secure.LOCATION_MODE_SENSORS_ONLY
    } else {
        val locationProviders = Settings.Secure.getString(contentResolver, Settings.Secure.LOCATION_PROVIDERS_ALLOWED)
        locationProviders.contains(LocationManager.NETWORK_PROVIDER)
    }
    if (!locationsAllowed) return "location services disabled"
    // A NullPointerException from the availability check is read as Play Services being
    // unavailable.
    val hasGooglePlayServices = try {
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS
    } catch (e: NullPointerException) {
        false
    }
    return when {
        !hasGooglePlayServices -> "google play services unavailable"
        ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) !=  PackageManager.PERMISSION_GRANTED -> "location permissions disabled"
        else -> null
    }
}

@SuppressLint("StaticFieldLeak")
fun Activity.showRootWarning() {
    // Emulator checks run first, and root checks run only when none of them matched. Non-release
    // builds always produce null, so no warning is shown there.
    runAsync(
            {
                if (BuildConfig.BUILD_TYPE == "release") {
                    var result: Either<String, Unit> = detectEmulator()
                    if (result is Right) result = detectRoot()
                    if (result is Left) result.left else null
                } else {
                    null
                }
            },
            { rootReason: String? ->
                if (rootReason != null) {
                    // A failure while logging the analytics event is ignored, so the dialog still
                    // shows.
                    try {
                        Answers.getInstance().logCustom(
                                CustomEvent("Jailbroken")
                                        .putCustomAttribute("device id", deviceIdOf(this))
                                        .putCustomAttribute("reason", rootReason)
                        )
                    }
                    catch (_: Exception) {}
                    // The dialog cannot be cancelled, and its only button finishes the activity,
                    // so the user cannot continue on a flagged device.
                    AlertDialog.Builder(this)
                            .setMessage(getString(R.string.the_app_does_not_run_on_rooted_devices))
                            .setPositiveButton(getString(R.string.ok), { dialogInterface, i -> finish() })
                            .setCancelable(false)
                            .show()
                }
            }
    )

}
