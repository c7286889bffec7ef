/*
 * A background service fetches remote feature configuration and stores it. When started with the
 * toggle action while online, it builds a config URL from retailer, platform, app version and
 * locale, and fetches it. It parses the response into JSON. For each Feature whose key appears, it
 * writes settings through setter calls on the service. A parse failure stops the whole update. An
 * exception inside one feature only skips that feature, so the others still apply.
 */
package com.evrovia.allpointsrewards.core.config

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.evrovia.allpointsrewards.functional.either.Left
import com.evrovia.allpointsrewards.functional.either.Right
import com.evrovia.allpointsrewards.view.fetchUrlSingle
import com.evrovia.allpointsrewards.view.getCountryIso
import com.evrovia.allpointsrewards.view.getRetailerName
import com.evrovia.allpointsrewards.view.logException
import com.evrovia.allpointsrewards.view.parseJson
import com.evrovia.allpointsrewards.view.observableUtil.isNetworkConnected
import com.evrovia.riiser.R
import io.reactivex.functions.Consumer
import io.realm.RealmList
import java.net.MalformedURLException

class ConfigData : IntentService(ConfigData::class.java.simpleName) {

    override fun onHandleIntent(intent: Intent?) {
        if (intent == null) return

        // Only the action sent by start() does work, and only while connected; offline requests
        // are dropped without retry.
        when (intent.action) {
            "com.evrovia.riiser.core.action.GET_TOGGLE_DATA" ->
                if (isNetworkConnected())
                    downloadConfigData()
        }
    }

    private fun downloadConfigData() {
        try {
            val url = Uri.parse("https://api2.loyalty-config.example/")
                    .buildUpon()
                    .appendPath("v2")
                    .appendPath("configs")
                    .appendQueryParameter("retailerId", getRetailerName())
                    .appendQueryParameter("platform", getString(R.string.OS))
                    .appendQueryParameter("version", "5.8.12")
                    .appendQueryParameter("locale", getCountryIso())
                    .build()

            // Successful bodies go to configDataResponseHandler; network or stream errors go to
            // ErrorLogger.
            fetchUrlSingle(url).subscribe(::configDataResponseHandler, ErrorLogger)
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        }
    }

    private fun configDataResponseHandler(response: String) {
        // parseJson returns an Either: Left carries the parse error, which is logged before
        // returning with no setting changed, and Right carries the JSON object.
        val json = when (val jsonResult = parseJson(response)) {
            is Left -> {
                jsonResult.left.printStackTrace()
                logException(jsonResult.left)
                return
            }
            is Right -> jsonResult.right
        }

        // Enum order decides processing order; features whose key is absent keep whatever was
        // stored before.
        Feature.values()
                .filter { json.has(it.key) }
                .forEach {
                    // Reads the feature's object and its "enabled" flag, then returns the object
                    // for further fields; a missing object or flag throws and is caught below,
                    // e.g. {"checkIn":{"enabled":true}} sets CheckIn to On.
                    fun applyToggle() = json.getJSONObject(it.key)
                            .also { featureConfig ->
                                setFeatureToggle(it, if (featureConfig.getBoolean("enabled")) Toggle.On else Toggle.Off)
                            }

                    try {
                        when (it) {
                            Feature.Geofence,
                            Feature.FeedbackRequestDialog,
                            Feature.CheckIn,
                            Feature.MobileId,
                            Feature.DistanceUnitConversion -> applyToggle()
                            Feature.RewardsAccount -> {
                                val featureConfig = applyToggle()
                                // Matching is lowercase, so "Card" maps to Card; a missing state
                                // gives an empty string and falls to Default.
                                setRewardsAccount(when (featureConfig.optString("state")?.toLowerCase()) {
                                    "tag" -> com.evrovia.allpointsrewards.core.config.RewardsAccount.Tag
                                    "card" -> com.evrovia.allpointsrewards.core.config.RewardsAccount.Card
                                    "disabled" -> com.evrovia.allpointsrewards.core.config.RewardsAccount.Disabled
                                    else -> com.evrovia.allpointsrewards.core.config.RewardsAccount.Default
                                })
                            }
                            // MobilePay never reads "enabled"; a value that is not an object skips
                            // the block, missing booleans read as false, and most missing strings
                            // as null.
                            Feature.MobilePay -> json.optJSONObject(it.key)?.run {
                                this@ConfigData.setPayAtPump(optBoolean("payAtPump"))
                                this@ConfigData.setPayInStore(optBoolean("payInStore"))
                                this@ConfigData.setMobilePayTitle(optString("featureTitle", null))
                                this@ConfigData.setMobilePayLogo(optString("featureLogo", null))
                                this@ConfigData.setLearnMoreLink(optString("learnMoreLink", null))
                                this@ConfigData.setZiplineMerchantId(optString("ziplineMerchantId", ""))
                                this@ConfigData.setBackgroundColor(optJSONObject("background")?.optString("color", null))
                                this@ConfigData.setBackgroundImage(optJSONObject("background")?.optString("image", null))

                                // optDouble gives NaN when the field is missing or not numeric, so
                                // the stored radius is only replaced by a real number, e.g. 1.5
                                // becomes 1.5f.
                                val storeRadius = optDouble("storeRadius")
                                if (!storeRadius.isNaN())
                                    this@ConfigData.setStoreRadius(storeRadius.toFloat())

                                // Takes at most the first two gradient entries and drops nulls; as
                                // a set, ["red","red"] keeps one colour, and a missing array gives
                                // an empty set.
                                val gradientColors = optJSONObject("background")
                                        ?.optJSONArray("gradient")
                                this@ConfigData.setBackgroundGradientColors(
                                        setOfNotNull(gradientColors?.optString(0, null), gradientColors?.optString(1, null))
                                )

                                // Uppercased before matching, so "v2" selects V2; anything else,
                                // including a missing field, selects Default.
                                this@ConfigData.setMobilePayVersion(when (optString("version")?.toUpperCase()) {
                                    "V1" -> MobilePayVersion.V1
                                    "V2" -> MobilePayVersion.V2
                                    else -> MobilePayVersion.Default
                                })

                                val supportedSystems = optJSONObject("supportedSystems")

                                // Null when that point-of-sale entry is absent; pump and store
                                // default to false.
                                fun supportedSystem(pos: String): MobilePayFeatures? {
                                    return supportedSystems?.optJSONObject(pos)
                                            ?.let { MobilePayFeatures(it.optBoolean("pump"), it.optBoolean("store")) }
                                }

                                saveSupportedPosConfig(WalletConfig(
                                        primaryPayment = supportedSystem("commander"),
                                        secondaryPayment = supportedSystem("rlm"),
                                        tertiaryPayment = supportedSystem("mrd"))
                                )
                            }
                            // A missing or non-array value gives zero indices, so an empty
                            // SidebarConfig is saved; non-object entries become links with all
                            // fields empty.
                            Feature.SidebarLinks -> {
                                val linksJson = json.optJSONArray(it.key)
                                val indices = 0 until (linksJson?.length() ?: 0)
                                val linkJsons = indices.map { linksJson?.optJSONObject(it) }

                                val links = mutableListOf<SidebarLink>()
                                for (linkJson in linkJsons) {
                                    val label = linkJson?.optString("label") ?: ""
                                    val url = linkJson?.optString("url") ?: ""
                                    val target = linkJson?.optString("target") ?: ""
                                    val icon = linkJson?.optString("icon") ?: ""
                                    links.add(SidebarLink(label, url, target, icon))
                                }

                                // The links are copied into a RealmList because SidebarConfig
                                // holds its links in that type.
                                val sidebarLinks: RealmList<SidebarLink> = RealmList(*links.toTypedArray())

                                saveSidebarLinks(SidebarConfig(sidebarLinks))
                            }
                        }
                    } catch (e: Exception) {
                        logException(e)
                        e.printStackTrace()
                    }
                }
    }

    /**
     * Stream errors are only printed, unlike parse and per-feature failures, which also go through
     * logException.
     */
    private object ErrorLogger: Consumer<Throwable> {
        override fun accept(it: Throwable) {
            logError(it)
        }

        private fun logError(e: Throwable) {
            e.printStackTrace()
        }
    }

    companion object {
        /**
         * Sends an explicit intent carrying the action that onHandleIntent checks.
         */
        fun start(context: Context) {
            Intent(context, ConfigData::class.java)
                    .apply { action = "com.evrovia.riiser.core.action.GET_TOGGLE_DATA" }
                    .also { context.startService(it) }
        }
    }
}
