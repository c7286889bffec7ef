/*
 * Forwards analytics events to Mixpanel on the IntentService worker thread and keeps the Mixpanel
 * people profile and Firebase user attributes in step with the consumer record. A send intent
 * carries a parcelable Event and an optional bundle of properties. Sign-out tracks the event and
 * then resets the Mixpanel identity. Sign-in, sign-up, profile updates, or any event while
 * needsPeopleDataSync reports true first fetch consumer details and geocode the registration
 * zipcode, and only then track the event. The silent action runs only the profile sync. Sync state
 * lives in default SharedPreferences flags: the sync sets them, and both failures and sign-out
 * clear them.
 */
package com.evrovia.allpointsrewards.core.mixpanel

import android.annotation.SuppressLint
import android.app.IntentService
import android.content.Intent
import android.preference.PreferenceManager
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.evrovia.allpointsrewards.analytics.UserAttributes
import com.evrovia.allpointsrewards.core.config2.AppConstants
import com.evrovia.allpointsrewards.core.util.AppPreferences
import com.evrovia.allpointsrewards.core.utility.ConsumerRequestFactory
import com.evrovia.allpointsrewards.model.AddressComponent
import com.evrovia.allpointsrewards.model.AddressData
import com.evrovia.allpointsrewards.model.AddressService
import com.evrovia.allpointsrewards.model.ConsumerDetailResponse
import com.evrovia.allpointsrewards.model.getPushNotificationToken
import com.evrovia.allpointsrewards.view.deviceIdOf
import com.evrovia.allpointsrewards.view.getParcelableExtra
import com.evrovia.allpointsrewards.view.getRetailerName
import com.evrovia.allpointsrewards.view.logException
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.riiser.R
import io.reactivex.Single
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject

/**
 * IntentService queues intents and handles them one at a time, so the blocking network and
 * geocoding calls below run only on this worker and never overlap each other.
 */
class MixpanelService : IntentService(MixpanelService::class.java.simpleName) {

    override fun onHandleIntent(intent: Intent?) {
        val mixpanel = getMixpanel()
        // A null intent or any other action is ignored after Mixpanel is obtained; the silent
        // action syncs the profile without tracking anything and without forcing a new geocode.
        when (intent?.action) {
            ACTION_MIXPANEL_SEND -> handleEventSync(mixpanel, intent)
            ACTION_MIXPANEL_SEND_SILENT -> syncPeopleData(mixpanel, false)
        }
    }

    private fun handleEventSync(mixpanel: MixpanelAPI, intent: Intent?) {

        // Null when the extra is missing; sendEvent then does nothing, though the sync branch can
        // still run if needsPeopleDataSync is true.
        val event: Event? = getParcelableExtra(intent, eventExtra)

        val sendEvent = {
            if (event != null) {
                // The bundle is converted to a JSON object for Mixpanel; with no bundle the event
                // goes out with only the registered super properties.
                val propertiesBundle = intent?.getBundleExtra(propsExtra)
                val properties = propertiesBundle?.bundleToJson()
                if (properties != null) {
                    mixpanel.track(event.value, properties)
                } else {
                    mixpanel.track(event.value)
                }

                if ("release" == "qa") {
                    mixpanel.flush()
                }
            }
        }

        // Tracks the sign-out first so it is still tied to the signed-in identity, and flushes so
        // queued events leave under that identity before reset. Reset clears all super properties,
        // so the four location values are copied out beforehand and registered again at the end,
        // letting later anonymous events keep city, state, country and zipcode. markSynced with 0
        // makes the GPS profile timestamp expired, so the next location after a new sync is sent
        // at once.
        val resetMixpanel = {
            sendEvent()

            val locationState = mapOf(
                MixpanelKeys.city to mixpanel.superProperties.optString(MixpanelKeys.city),
                MixpanelKeys.country to mixpanel.superProperties.optString(MixpanelKeys.country),
                MixpanelKeys.state to mixpanel.superProperties.optString(MixpanelKeys.state),
                MixpanelKeys.zipcode to mixpanel.superProperties.optString(MixpanelKeys.zipcode)
            )

            mixpanel.people.clearPushRegistrationId()
            mixpanel.flush()
            mixpanel.reset()

            AllPointRewardsApplication.getInstance().firebaseAnalytics.setUserId(null)
            setPeopleDataSynced(false)
            writeGeocodingZipcodeSynced(false)
            MixpanelUpdateLocationIntentService.markSynced(this, 0L)

            mixpanel.registerSuperPropertiesMap(locationState)
        }

        when {
            // Reset
            event == Event.SignOut -> resetMixpanel()

            // Sync People and send event
            event == Event.SignIn || event == Event.SignUp || event == Event.ProfileUpdate || needsPeopleDataSync() -> {
                // Syncing before tracking means the event is sent after identify has switched to
                // the consumer Guid; only ProfileUpdate passes true, which re-runs geocoding even
                // when the zipcode is already marked as synced.
                syncPeopleData(mixpanel, event == Event.ProfileUpdate)
                sendEvent()
            }

            // Just send event
            else -> sendEvent()
        }
    }

    /**
     * Blocks on a POST to the consumer details endpoint, copies the result into the people
     * profile, resolves city and state from the zipcode, switches the Mixpanel identity to the
     * consumer Guid and sets Firebase user attributes. Returns at once when the user is not logged
     * in. Every failure, whether thrown or signalled inside the response, ends in the catch at the
     * bottom.
     */
    private fun syncPeopleData(mixpanel: MixpanelAPI, flushGeocodingZipcode: Boolean) {
        if (!AppPreferences.isLoggedIn(this)) return

        // UPPER_CAMEL_CASE turns a field named firstName into the JSON key FirstName, and the
        // policy applies both to the request written here and to the response parsed below.
        val gson = GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
            .create()

        val consumerDetailUrl = AppConstants.baseUrl + "ConsumerService.svc/ConsumerDetails"

        val requestBodyPlain = gson.toJson(ConsumerRequestFactory.createRetailerRequest(this, getRetailerName()))
        val requestBody = RequestBody.create(MediaType.get("application/json; charset=utf-8"), requestBodyPlain)

        val request = Request.Builder()
            .url(consumerDetailUrl)
            .post(requestBody)
            .build()

        try {
            // Creates a new OkHttpClient for each call and wraps it with Firebase Performance so
            // the request is traced; execute is synchronous and runs on the service worker thread.
            val response = FirebasePerfOkHttpClient.execute(OkHttpClient().newCall(request))

            // A non-2xx status closes the response to release the connection, then throws into the
            // catch below.
            if (response.isSuccessful.not()) {
                response.close()
                throw Exception()
            }

            val responseJson = response.body()?.string()
            val consumerDetail = gson.fromJson(responseJson, ConsumerDetailResponse::class.java)

            // The endpoint can report failure inside a successful HTTP response, so a non-empty
            // ErrorCode or ErrorMessage is handled the same way as a network error.
            if (consumerDetail.ErrorCode.isNullOrEmpty().not() ||
                consumerDetail.ErrorMessage.isNullOrEmpty().not()
            ) throw Exception()

            // All profile properties go out in one call. The address joins both lines and trims,
            // so AddressLine1 "12 Main St" with a null AddressLine2 becomes "12 Main St" instead
            // of ending in a space. A null Country stays null, while a country that cannot be
            // localized becomes an empty string.
            mixpanel.people.setMap(
                mapOf(
                    Pair(ProfileProperties.email, consumerDetail.EmailId),
                    Pair(ProfileProperties.firstName, consumerDetail.FirstName),
                    Pair(ProfileProperties.lastName, consumerDetail.LastName),
                    Pair(ProfileProperties.name, "${consumerDetail.FirstName} ${consumerDetail.LastName}"),
                    Pair(ProfileProperties.phone, consumerDetail.CellNumber),
                    Pair(ProfileProperties.gender, toGenderLabel(consumerDetail.Sex ?: "")),
                    Pair(ProfileProperties.guid, consumerDetail.Guid),
                    Pair(ProfileProperties.birthday, consumerDetail.BirthDate),
                    Pair(ProfileProperties.age, parseAge(consumerDetail.BirthDate)),
                    Pair(ProfileProperties.alcoholContent, isRestrictedCategory(consumerDetail, "Alcohol")),
                    Pair(ProfileProperties.tobaccoContent, isRestrictedCategory(consumerDetail, "Tobacco")),
                    Pair(ProfileProperties.lotteryContent, isRestrictedCategory(consumerDetail, "Lottery")),
                    Pair(ProfileProperties.registrationZipcode, consumerDetail.PostalCode),
                    Pair(ProfileProperties.registrationCountry, consumerDetail.Country?.let { country ->
                        getLocalizedCountryName(country) ?: ""
                    }),
                    Pair(ProfileProperties.registrationAddress, "${consumerDetail.AddressLine1 ?: ""} ${consumerDetail.AddressLine2 ?: ""}".trim()),
                    Pair(ProfileProperties.allowNotifications, isAlertEnabled(consumerDetail, "Notifications")),
                    Pair(ProfileProperties.allowEmail, isAlertEnabled(consumerDetail, "Email")),
                    Pair(ProfileProperties.allowTextMessages, isAlertEnabled(consumerDetail, "Text Message")),
                    Pair(ProfileProperties.lastSeenPlatform, EventValues.android),
                    Pair(ProfileProperties.androidDeviceId, deviceIdOf(this))
                )
            )

            // Geocode the registration zipcode into city and state unless already synced
            if (isGeocodingZipcodeSynced().not() || flushGeocodingZipcode) {
                // Blocks this worker until the geocoding Single emits. With PostalCode "12345" and
                // Country "US", the components filter is "postal_code:12345|country:US". An error
                // from the Single is thrown here and handled by the outer catch.
                val addressData = fetchAddressData("postal_code:${consumerDetail.PostalCode ?: ""}|country:${consumerDetail.Country ?: ""}").blockingGet()

                // Looks only at the first result and returns the first of its address components
                // whose types include the given type, or null.
                fun findAddressComponent(component: String): AddressComponent? {
                    return addressData?.results?.firstOrNull()?.address_components?.firstOrNull { addressComponent ->
                        addressComponent?.types?.contains(component) == true
                    }
                }

                when {
                    // The result counts only when the status is OK and it really contains a
                    // non-blank postal code. In that case locality and the short form of the
                    // first-level administrative area are saved, and the zipcode is marked as
                    // geocoded.
                    addressData?.status == "OK" &&
                            findAddressComponent("postal_code")?.short_name.isNullOrBlank().not() -> {
                        mixpanel.people.setMap(
                            mapOf(
                                ProfileProperties.registrationCity to findAddressComponent("locality")?.long_name,
                                ProfileProperties.registrationState to findAddressComponent("administrative_area_level_1")?.short_name
                            )
                        )
                        writeGeocodingZipcodeSynced(true)
                    }
                    // These statuses leave the geocoded flag unchanged, so the next sync tries
                    // again.
                    addressData?.status == "OVER_QUERY_LIMIT" || addressData?.status == "REQUEST_DENIED" || addressData?.status == "UNKNOWN_ERROR" -> {
                        // Temporary API errors leave city and state as they are
                    }
                    else -> {
                        // Clear city and state when the zipcode could not be resolved
                        mixpanel.people.setMap(
                            mapOf(
                                Pair(ProfileProperties.registrationCity, null),
                                Pair(ProfileProperties.registrationState, null)
                            )
                        )
                        // Any other outcome, such as ZERO_RESULTS or an OK result with no postal
                        // code, blanks city and state. It still marks the zipcode as done, so it
                        // is not looked up again on later syncs unless a profile update forces it.
                        writeGeocodingZipcodeSynced(true)
                    }
                }
            }

            // Points both event tracking and the people profile at the consumer Guid, and
            // registers the Guid as a super property so every later event carries it.
            mixpanel.alias(consumerDetail.Guid, consumerDetail.Guid)
            mixpanel.identify(consumerDetail.Guid)
            mixpanel.people.identify(consumerDetail.Guid)
            mixpanel.registerSuperProperties(JSONObject().put("User Guid", consumerDetail.Guid))

            // Clearing before setting replaces any token left from the previous identity with the
            // current one.
            mixpanel.people.clearPushRegistrationId()
            mixpanel.people.setPushRegistrationId(getPushNotificationToken())

            // The flag is written only after every step above has succeeded; the flush then sends
            // the queued profile updates.
            setPeopleDataSynced(true)

            mixpanel.flush()

            // Set Firebase User Attributes
            AllPointRewardsApplication.getInstance().firebaseAnalytics.apply {
                // Firebase user properties take strings, so the same Boolean checks sent to
                // Mixpanel are converted with toString.
                setUserId(consumerDetail.Guid)
                setUserProperty(UserAttributes.alcoholContent, isRestrictedCategory(consumerDetail, "Alcohol").toString())
                setUserProperty(UserAttributes.tobaccoContent, isRestrictedCategory(consumerDetail, "Tobacco").toString())
                setUserProperty(UserAttributes.lotteryContent, isRestrictedCategory(consumerDetail, "Lottery").toString())
                setUserProperty(UserAttributes.allowNotifications, isAlertEnabled(consumerDetail, "Notifications").toString())
                setUserProperty(UserAttributes.allowEmail, isAlertEnabled(consumerDetail, "Email").toString())
                setUserProperty(UserAttributes.allowTextMessages, isAlertEnabled(consumerDetail, "Text Message").toString())
            }

        } catch (exception: Throwable) {
            // Logs the error and clears both flags so the profile and zipcode count as unsynced;
            // people updates already queued before the failure are not rolled back.
            exception.logException()
            setPeopleDataSynced(false)
            writeGeocodingZipcodeSynced(false)
        }
    }

    /**
     * commit writes synchronously and returns its Boolean result, so the flag is stored before the
     * next queued intent reads it; the annotation silences the lint check that prefers apply.
     */
    @SuppressLint("ApplySharedPref")
    private fun setPeopleDataSynced(isSynced: Boolean) =
        PreferenceManager.getDefaultSharedPreferences(this)
            .edit()
            .putBoolean("peopleDataSynced_4", isSynced)
            .commit()

    /**
     * Builds the geocoding service from the shared Retrofit instance and subscribes on the IO
     * scheduler. If any step yields null, it returns a failing Single, and blockingGet in
     * syncPeopleData turns that into an exception.
     */
    private fun fetchAddressData(components: String): Single<AddressData> {
        return AllPointRewardsApplication.getInstance().apiClient
            .retrofit
            .create(AddressService::class.java)
            ?.getAddress(
                components = components,
                key = getString(R.string.geocode_api_key)
            )
            ?.subscribeOn(io.reactivex.schedulers.Schedulers.io())
            ?.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()) ?: Single.error(Exception("Postal Code Service is null"))
    }

    companion object {
        /**
         * Action strings that callers put on the intent to choose between tracking an event and a
         * silent profile sync.
         */
        const val ACTION_MIXPANEL_SEND = "com.evrovia.riiser.core.action.MIXPANEL_SEND"
        const val ACTION_MIXPANEL_SEND_SILENT = "com.evrovia.riiser.core.action.MIXPANEL_SEND_SILENT"
    }
}
