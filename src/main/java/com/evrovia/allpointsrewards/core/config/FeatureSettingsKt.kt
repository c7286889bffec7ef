/*
 * Reads and writes feature switches and Mobile Pay display settings in the default shared
 * preferences, and loads and saves wallet and sidebar configuration in the default Realm. Feature
 * toggles are stored as ints under a key made from the feature's priority. Each int is mapped back
 * to a Toggle, and the result is read against that feature's default. Account type and pay version
 * are stored the same way, with Default swapped for a built-in value. Realm loads return detached
 * copies inside a Single. Saves replace every stored object of that type and subscribe at once,
 * dropping any error.
 */
@file:JvmName("FeatureSettingsKt")

package com.evrovia.allpointsrewards.core.config

import android.content.Context
import android.preference.PreferenceManager
import com.evrovia.allpointsrewards.functional.option.Option
import com.evrovia.allpointsrewards.functional.option.toOption
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.realm.Realm

val Context.isGeofenceEnabled
    get() = isFeatureEnabled(Feature.Geofence, true)
val Context.isFeedbackRequestDialogEnabled
    get() = isFeatureEnabled(Feature.FeedbackRequestDialog, true)
val Context.isCheckInEnabled
    get() = isFeatureEnabled(Feature.CheckIn, true)
/**
 * Needs both a Card account and an explicit On toggle, since MobileId is off by default; a Tag
 * account gives false whatever the toggle holds.
 */
val Context.isMobileIdEnabled
    get() = rewardsAccount == RewardsAccount.Card && isFeatureEnabled(Feature.MobileId, false)
/**
 * The JvmName gives this function its own JVM name, because its signature would otherwise clash
 * with the getter of the isMobileIdEnabled property above.
 */
@JvmName("mobileIdEnabledOf")
fun Context.isMobileIdEnabled(): Boolean = isMobileIdEnabled
/**
 * True when either pay-at-pump or pay-in-store is set; both flags read false when unset, so with
 * nothing stored Mobile Pay is off.
 */
val Context.isMobilePayEnabled
    get() = readPayAtPump() || readPayInStore()
/**
 * Renamed on the JVM for the same reason: a top-level function taking a Context would clash with
 * the isMobilePayEnabled property getter.
 */
@JvmName("mobilePayEnabledOf")
fun isMobilePayEnabled(context: Context): Boolean = context.isMobilePayEnabled
val Context.isPayAtPumpEnabled
    get() = readPayAtPump()
val Context.isPayInStoreEnabled
    get() = readPayInStore()
val Context.isDistanceUnitConversionEnabled
    get() = isFeatureEnabled(Feature.DistanceUnitConversion, true)

/**
 * The int under the feature's key maps back to the Toggle with that value; a missing key or an int
 * matching no Toggle gives Toggle.Default.
 */
private fun Context.getFeatureToggle(feature: Feature): Toggle =
    PreferenceManager.getDefaultSharedPreferences(this).getInt(getFeatureKey(feature), Toggle.Default.value)
        .let { value -> Toggle.values().firstOrNull { it.value == value } ?: Toggle.Default }

/**
 * apply() updates the in-memory preferences at once and writes to disk in the background, so a
 * read right after sees the new toggle.
 */
fun Context.setFeatureToggle(feature: Feature, toggle: Toggle): Unit =
    PreferenceManager.getDefaultSharedPreferences(applicationContext).edit()
        .putInt(getFeatureKey(feature), toggle.value).apply()

val Context.rewardsAccount
    get() = PreferenceManager.getDefaultSharedPreferences(this).getInt("rewardAccountStateKey", RewardsAccount.Default.value)
        .let { value -> RewardsAccount.values().firstOrNull { it.value == value } ?: RewardsAccount.Default }
        .let {
            // Nothing usable stored: fall back to the built-in account type
            if (it == RewardsAccount.Default) {
                // The selector is the fixed string tag, so a stored or missing Default always
                // resolves to Tag; rewardsAccount never returns Default, and with nothing stored
                // Mobile ID stays off because it needs Card.
                when ("tag") {
                    "tag" -> RewardsAccount.Tag
                    "card" -> RewardsAccount.Card
                    else -> RewardsAccount.Disabled
                }
            } else it
        }

fun Context.setRewardsAccount(rewardsAccount: RewardsAccount): Unit =
    PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("rewardAccountStateKey", rewardsAccount.value).apply()

val Context.mobilePayVersion
    get() = PreferenceManager.getDefaultSharedPreferences(this).getInt("mobilePayVersionKey", MobilePayVersion.Default.value)
        .let { value -> MobilePayVersion.values().firstOrNull { it.value == value } ?: MobilePayVersion.Default }
        .let {
            // Nothing usable stored: fall back to the built-in version
            if (it == MobilePayVersion.Default) {
                // As with the account type, the fixed selector makes a stored or missing Default
                // resolve to V1, so mobilePayVersion never returns Default.
                when ("V1") {
                    "V1" -> MobilePayVersion.V1
                    "V2" -> MobilePayVersion.V2
                    else -> MobilePayVersion.V1
                }
            } else it
        }

fun Context.setMobilePayVersion(mobilePayVersion: MobilePayVersion): Unit =
    PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("mobilePayVersionKey", mobilePayVersion.value).apply()


/**
 * Pay-at-pump and pay-in-store are plain booleans kept outside the Toggle scheme, false when
 * unset.
 */
fun Context.readPayAtPump(): Boolean =
    PreferenceManager.getDefaultSharedPreferences(this).getBoolean("featurePayAtPump_MobilePay", false)

fun Context.setPayAtPump(enabled: Boolean): Unit =
    PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("featurePayAtPump_MobilePay", enabled).apply()

fun Context.readPayInStore(): Boolean =
    PreferenceManager.getDefaultSharedPreferences(this).getBoolean("featurePayInStore_MobilePay", false)

fun Context.setPayInStore(enabled: Boolean): Unit =
    PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("featurePayInStore_MobilePay", enabled).apply()

fun Context.getMobilePayTitle(): String? = PreferenceManager.getDefaultSharedPreferences(this).getString("featureTitle_MobilePay", null)

/**
 * The JvmName avoids a JVM clash with the extension getMobilePayTitle, which also compiles to a
 * static method taking one Context.
 */
@JvmName("mobilePayTitleOf")
fun getMobilePayTitle(context: Context): String? = context.getMobilePayTitle()

fun Context.setMobilePayTitle(title: String?): Unit =
    PreferenceManager.getDefaultSharedPreferences(this).edit().putString("featureTitle_MobilePay", title).apply()

fun Context.getMobilePayLogo(): String? = PreferenceManager.getDefaultSharedPreferences(this).getString("featureLogo_MobilePay", "https://via.placeholder.com/1200x400?text=300%20x%20100")

fun Context.setMobilePayLogo(logo: String?): Unit =
    PreferenceManager.getDefaultSharedPreferences(this).edit().putString("featureLogo_MobilePay", logo).apply()

fun Context.getLearnMoreLink(): String? = PreferenceManager.getDefaultSharedPreferences(this).getString("LearnMoreLink_MobilePay", null)

fun Context.setLearnMoreLink(link: String?): Unit =
    PreferenceManager.getDefaultSharedPreferences(this).edit().putString("LearnMoreLink_MobilePay", link).apply()

fun Context.getBackgroundColor(): String? = PreferenceManager.getDefaultSharedPreferences(this).getString("BackgroundColor_MobilePay", "white")

fun Context.setBackgroundColor(color: String?): Unit =
    PreferenceManager.getDefaultSharedPreferences(this).edit().putString("BackgroundColor_MobilePay", color).apply()

/**
 * Returns null when no set has been stored.
 */
fun Context.getBackgroundGradientColors(): Set<String>? = PreferenceManager.getDefaultSharedPreferences(this).getStringSet("BackgroundGradientColors_MobilePay", null)

fun Context.setBackgroundGradientColors(colors: Set<String>?): Unit =
    PreferenceManager.getDefaultSharedPreferences(this).edit().putStringSet("BackgroundGradientColors_MobilePay", colors).apply()

fun Context.getBackgroundImage(): String? = PreferenceManager.getDefaultSharedPreferences(this).getString("BackgroundImage_MobilePay", null)

fun Context.setBackgroundImage(image: String?): Unit =
    PreferenceManager.getDefaultSharedPreferences(this).edit().putString("BackgroundImage_MobilePay", image).apply()

fun Context.getZiplineMerchantId(): String = PreferenceManager.getDefaultSharedPreferences(this).getString("ZiplineMerchantId_MobilePay", "")

fun Context.setZiplineMerchantId(merchantId: String): Unit =
    PreferenceManager.getDefaultSharedPreferences(this).edit().putString("ZiplineMerchantId_MobilePay", merchantId).apply()

/**
 * A stored NaN is replaced by the 0.25 default, so callers never get NaN; any other value,
 * negatives included, passes through unchanged.
 */
fun Context.getStoreRadius(): Float = PreferenceManager.getDefaultSharedPreferences(this).getFloat("StoreRadius_MobilePay", 0.25F)
    .let { if (it.isNaN()) 0.25F else it }

fun Context.setStoreRadius(radius: Float): Unit =
    PreferenceManager.getDefaultSharedPreferences(this).edit().putFloat("StoreRadius_MobilePay", radius).apply()

/**
 * Keys come only from the feature's priority, so two features with the same priority would share
 * one stored toggle; SidebarConfig also uses this key.
 */
fun getFeatureKey(feature: Feature): String = "${feature.priority} feature"

/**
 * A feature that is on by default stays on unless set to Off, and one that is off by default needs
 * an explicit On; Toggle.Default gives true for Geofence but false for MobileId.
 */
private fun Context.isFeatureEnabled(feature: Feature, enabledByDefault: Boolean): Boolean =
    getFeatureToggle(feature).let { if (enabledByDefault) it != Toggle.Off else it == Toggle.On }

// Each Realm access below runs as one transaction on the default instance, which is closed afterwards
fun loadSupportedPosConfigs(): Single<WalletConfig> = Single.fromCallable {
    // The Single emits a config even for an empty store: FirstConfigMapper keeps the first loaded
    // row, and ConfigOrDefaultMapper substitutes AppConfig.defaultConfig when there is none.
    val realm = Realm.getDefaultInstance()
    realm.use {
        realm.beginTransaction()
        // copyFromRealm detaches the results, so they stay readable after use closes the Realm
        // instance.
        val configs = it.copyFromRealm(it.where(WalletConfig::class.java).findAll())
        realm.commitTransaction()
        configs
    }
}.map(FirstConfigMapper).map(ConfigOrDefaultMapper)

/**
 * Subscribes at once on the caller's thread with no scheduler; the Disposable is returned, and any
 * error goes to SilentErrorConsumer and is dropped.
 */
fun saveSupportedPosConfig(supportedPosConfig: WalletConfig): Disposable =
        Completable.fromCallable {
            val realm = Realm.getDefaultInstance()
            realm.use {
                realm.beginTransaction()
                // Deleting every WalletConfig before copying in the new one, in the same
                // transaction, leaves exactly one stored, so the load's first-element pick is
                // unambiguous.
                it.delete(WalletConfig::class.java)
                it.copyToRealm(supportedPosConfig)
                realm.commitTransaction()
            }
        }.subscribe(NoOpCompletion, SilentErrorConsumer)

fun saveSidebarLinks(sidebarLinks: SidebarConfig): Disposable =
        Completable.fromCallable {
            val realm = Realm.getDefaultInstance()
            realm.use {
                realm.beginTransaction()
                // Replaces any earlier sidebar config the same way, so findFirst in
                // loadSidebarLinks sees only this one; failures go to IgnoreErrorConsumer.
                it.delete(SidebarConfig::class.java)
                it.copyToRealm(sidebarLinks)
                realm.commitTransaction()
            }
        }.subscribe(NoOpAction, IgnoreErrorConsumer)

fun loadSidebarLinks(): Single<Option<SidebarConfig>> = Single.fromCallable {
    val realm = Realm.getDefaultInstance()
    realm.use {
        realm.beginTransaction()
        // A missing row becomes an empty Option; a found row is detached with copyFromRealm before
        // the Realm closes.
        val sidebarConfig = it.where(SidebarConfig::class.java).findFirst()?.let { c -> it.copyFromRealm(c) }.toOption()
        realm.commitTransaction()
        sidebarConfig
    }
}
