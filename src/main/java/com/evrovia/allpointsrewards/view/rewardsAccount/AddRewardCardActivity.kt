/*
 * Lets a user link the reward card passed in the CARD_DATA intent extra by typing its number,
 * which must be letters and digits only. The number is posted with stored credentials and a
 * location-derived id, and the reply's status decides whether to show a toast, open the card's
 * modify screen and close. When the reply carries a signup URL, a second chain builds a
 * registration form from the user's profile and a geocoded zip code, posts it to that URL, and
 * shows the returned HTML after a confirmation dialog. It then stores pendingAction, which
 * re-posts the card on the next onResume. cardLinkDisposable and zipLineDisposable hold the
 * running chains; each new run disposes the old one, and onDestroy disposes both.
 */
package com.evrovia.allpointsrewards.view.rewardsAccount

import android.app.Activity
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.evrovia.allpointsrewards.core.location.ActivityLocationSource
import com.evrovia.allpointsrewards.core.location.LocationAccessRequester
import com.evrovia.allpointsrewards.core.location.askLocation
import com.evrovia.allpointsrewards.core.util.AppPreferences
import com.evrovia.allpointsrewards.di.buildAuthHeader
import com.evrovia.allpointsrewards.functional.conditional.whenTrue
import com.evrovia.allpointsrewards.functional.option.None
import com.evrovia.allpointsrewards.functional.option.Option
import com.evrovia.allpointsrewards.functional.option.Some
import com.evrovia.allpointsrewards.functional.option.getOrNull
import com.evrovia.allpointsrewards.functional.option.some
import com.evrovia.allpointsrewards.model.AddressData
import com.evrovia.allpointsrewards.model.AddressService
import com.evrovia.allpointsrewards.model.CardData
import com.evrovia.allpointsrewards.model.CardsPostBody
import com.evrovia.allpointsrewards.model.CardsService
import com.evrovia.allpointsrewards.model.ProfileData
import com.evrovia.allpointsrewards.model.ProfileService
import com.evrovia.allpointsrewards.view.getRetailerName
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.ToolbarMixin
import com.evrovia.allpointsrewards.view.logException
import com.evrovia.allpointsrewards.view.observableUtil.createCombinedErrorHandler
import com.evrovia.allpointsrewards.view.observableUtil.createConfirmDialog
import com.evrovia.allpointsrewards.view.observableUtil.postProfile
import com.evrovia.allpointsrewards.view.observableUtil.maybeWithCallbacks
import com.evrovia.allpointsrewards.view.observableUtil.singleCreateSafe
import com.evrovia.allpointsrewards.view.observableUtil.withConnectivity
import com.evrovia.allpointsrewards.view.observableUtil.wrapSingleWithCallbacks
import com.evrovia.allpointsrewards.view.webViewActivity.WebViewActivity
import com.evrovia.allpointsrewards.view.withHttpScheme
import com.evrovia.riiser.R
import com.squareup.picasso.Picasso
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.regex.Pattern
import kotlinx.android.synthetic.main.activity_add_reward_card.*
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import retrofit2.HttpException
import retrofit2.Response

/**
 * Implements ActivityLocationSource by exposing locationMixin, which postCard and linkZipLineCard
 * use for location. It is lateinit, so it must be assigned in onCreate before either runs.
 */
class AddRewardCardActivity : AppCompatActivity(), ActivityLocationSource {
    override lateinit var locationMixin: LocationAccessRequester
    private lateinit var toolbarMixin: ToolbarMixin
    /**
     * The three services are nullable and created in onCreate; postCard and geocodeAddress turn a
     * null service into a failed Single instead of throwing.
     */
    private var cardsService: CardsService? = null
    private var profileService: ProfileService? = null
    private var addressService: AddressService? = null
    /**
     * Assigned only when the intent carries a CARD_DATA extra; the options menu and the link
     * handler both read it.
     */
    private lateinit var cardData: CardData
    /**
     * Holds the running card post so a repeated tap or onDestroy can dispose it.
     */
    private var cardLinkDisposable: Disposable? = null
    /**
     * Set once the registration HTML has been shown; onResume runs it at most once and then clears
     * it.
     */
    private var pendingAction: (() -> Unit)? = null
    /**
     * Holds the running signup-URL chain started by linkZipLineCard.
     */
    private var zipLineDisposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_reward_card)
        toolbarMixin = ToolbarMixin(this).apply {
            setupToolbar {
                setHomeButtonEnabled(true)
                setDisplayHomeAsUpEnabled(true)
            }
        }
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
        locationMixin = LocationAccessRequester(this)
        val app = application as AllPointRewardsApplication
        cardsService = app.apiClient.retrofit.create(CardsService::class.java)
        profileService = app.apiClient.retrofit.create(ProfileService::class.java)
        addressService = app.apiClient.retrofit.create(AddressService::class.java)
        // All screen setup below depends on the extra; without it the layout keeps its defaults.
        intent.getParcelableExtra<CardData>("CARD_DATA")?.let {
            cardData = it
            description.text = cardData.description
            val mediaUrl = cardData.mediaUrl
            // The image loads only for a non-blank URL, which is passed through withHttpScheme
            // first.
            if (!mediaUrl.isNullOrBlank()) {
                Picasso.get().load(withHttpScheme(mediaUrl)).into(rewardCardImage)
            }
            // Error display is turned on up front so the errors set by the watcher and the menu
            // handler are shown.
            inputLayoutCardNumber?.isErrorEnabled = true
            // The match ignores case; a null cardType gets the regular card-number hint.
            if (cardData.cardType?.equals("rewards_tag", ignoreCase = true) == true) {
                inputLayoutCardNumber?.hint = getString(R.string.consumer_id)
                tagText?.visibility = View.VISIBLE
            } else {
                inputLayoutCardNumber?.hint = getString(R.string.enter_your_card_number)
            }
            // A valid value clears the error and a non-empty invalid one sets it. An empty field
            // leaves the error as it was, so clearing the field does not remove an earlier
            // message. For example, "AB12" clears the error, while "AB-12" fails the pattern and
            // shows it.
            inputCardNumber?.addTextChangedListener(object: TextWatcher {
                override fun afterTextChanged(text: Editable?) {
                    val str = text?.toString()
                    if (str != null && isValidCardNumber(str)) {
                        inputLayoutCardNumber?.error = null
                    } else if (!str.isNullOrEmpty()) {
                        inputLayoutCardNumber?.error = getString(R.string.invalid_card_number)
                    }
                }

                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) = Unit

                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) = Unit

            })
            // The link row is shown only for a non-blank URL; otherwise it is hidden.
            val linkUrl = cardData.link?.url
            if (linkUrl != null && linkUrl.isNotBlank()) {
                linkLabel.text = cardData.link?.label
                link.setOnClickListener {
                    // The URL is read again at click time rather than captured here.
                    cardData.link?.url?.let { url ->
                        WebViewActivity.start(this, url)
                    }
                }
            } else {
                link.visibility = View.GONE
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.add_reward_menu, menu)
        // Only zipline_payment_card cards relabel the link item with the submit text; the match
        // ignores case.
        if (cardData.cardType?.equals("zipline_payment_card", ignoreCase = true) == true) {
            menu.findItem(R.id.link_card).title = getString(R.string.submit_with_padding)
        }
        return true
    }

    /**
     * Returns the Boolean of the when, so the link item is always reported as handled.
     */
    override fun onOptionsItemSelected(item: MenuItem) =
        when (item.itemId) {
            R.id.link_card -> {
                // A null text leaves cardNumber null, which falls to the else branch and shows the
                // invalid-number error.
                inputCardNumber?.text?.toString().let { cardNumber ->
                    when {
                        cardNumber != null && isValidCardNumber(cardNumber) -> {
                            // Any earlier post is disposed first, so only one link request is
                            // active at a time.
                            cardLinkDisposable?.dispose()
                            // Local holder that the subscribe and finish callbacks share; it stays
                            // null until the Single is subscribed.
                            var progressDialog: ProgressDialog? = null
                            cardLinkDisposable = postCard(cardNumber, cardData.cardType)
                                .compose(wrapSingleWithCallbacks(
                                    onSubscribed = {
                                        progressDialog = ProgressDialog.show(
                                            this,
                                            null,
                                            getString(R.string.linking),
                                            true
                                        )
                                    },
                                    onFinish = { if (!isFinishing) progressDialog?.dismiss() }
                                ))
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(Consumer { data: CardData? ->
                                    val signUpUrl = data?.signupUrl
                                    // A reply with a signup URL goes to the registration flow, and
                                    // the activity stays open.
                                    if (signUpUrl != null) {
                                        linkZipLineCard(cardNumber, signUpUrl)
                                    } else {
                                        // The card status is looked up by the reply's status type;
                                        // a null reply or type reaches findByName as null.
                                        val status = CardStatus.findByName(data?.status?.type)
                                        when (status) {
                                            // All three states open the modify screen and close
                                            // this one, but only ACTIVE also shows the linked
                                            // toast.
                                            CardStatus.ACTIVE, CardStatus.PENDING, CardStatus.FAILED -> {
                                                if (status == CardStatus.ACTIVE) {
                                                    Toast.makeText(this, getString(R.string.linked_with_exclamation), Toast.LENGTH_LONG).show()
                                                }
                                                data?.let { cardData -> launchModifyCard(cardData) }
                                                finish()
                                            }
                                            // NONE or an unmatched status keeps the screen open so
                                            // the user can retry.
                                            CardStatus.NONE, null -> {
                                                Toast.makeText(this, getString(R.string.not_linked), Toast.LENGTH_LONG).show()
                                            }
                                        }
                                    }
                                }, Consumer { error: Throwable ->
                                    Some(error).getOrNull()?.let(createCombinedErrorHandler {}) ?: None
                                })
                        }
                        else -> {
                            // Reached for an empty, null or non-alphanumeric number; no request is
                            // sent.
                            inputLayoutCardNumber?.error =
                                getString(R.string.invalid_card_number)
                        }
                    }
                }
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }

    /**
     * Backing out always reports RESULT_OK to the caller, whether or not a card was linked.
     */
    override fun onBackPressed() {
        setResult(Activity.RESULT_OK)
        super.onBackPressed()
    }

    /**
     * Results are forwarded to locationMixin so the location flow started by askLocation can
     * continue.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        locationMixin.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Permission results are forwarded for the same reason.
        locationMixin.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * The user key, email and password are read from AppPreferences each time it is called. The
     * request waits for locationMixin.askLocation to yield the guid; if that step ends without a
     * value, the Single fails instead.
     */
    private fun postCard(cardNumber: String, cardType: String?): Single<CardData> =
        AppPreferences.getUserKey(this).let { key ->
            val email = AppPreferences.getEmailId(this)
            val password = AppPreferences.getPassword(this)
            locationMixin.askLocation()
                .toSingle()
                .flatMap { guid: String ->
                    withConnectivity(
                        cardsService?.postCards(
                            buildAuthHeader(email, password),
                            key,
                            guid,
                            CardsPostBody(
                                cardNumber,
                                cardType,
                                getRetailerName()
                            )
                        ) ?: Single.error(Exception("cardsService is null"))
                    )
                }
        }

    /**
     * Runs the deferred post when the user comes back from the web view.
     */
    override fun onResume() {
        super.onResume()
        // Runs the card link that was deferred until the registration page is closed
        pendingAction?.invoke()
        // Cleared after running so a later resume does not post the card again.
        pendingAction = null
    }

    /**
     * The chain runs location, then postProfile, then an optional geocode of the profile's Zip
     * Code, then postZipLine, then the confirmation dialog. Each step starts only after the
     * previous one emits. The progress dialog covers everything up to the form post but not the
     * confirmation.
     */
    private fun linkZipLineCard(cardNumber: String, url: String) {
        var progressDialog: ProgressDialog? = null
        // Any earlier registration chain is disposed first.
        zipLineDisposable?.dispose()
        zipLineDisposable = locationMixin
            .getLocationResult()
            .flatMap { location: Option<Location> ->
                postProfile(location.getOrNull()).toMaybe()
            }
            .flatMap { profileData: ProfileData ->
                val zip =
                    profileData.ProfileDetailList?.firstOrNull { it?.FieldLabel == "Zip Code" }?.FieldValue
                (if (!zip.isNullOrBlank()) {
                    // A geocode failure becomes None, so the form is still posted with City and
                    // State left empty.
                    geocodeAddress(zip).map { it.some() }.onErrorReturn { None }
                } else {
                    // A blank or missing zip skips the geocode entirely.
                    Single.just<Option<AddressData>>(None)
                }).flatMap { addressData: Option<AddressData> ->
                    postZipLine(url, cardNumber, profileData, addressData.getOrNull())
                }.toMaybe()
            }
            .compose(maybeWithCallbacks(
                onSubscribed = {
                    progressDialog =
                        ProgressDialog.show(
                            this,
                            null,
                            getString(R.string.your_request_is_being_processed),
                            true
                        )
                },
                onFinish = {
                    if (!isFinishing) {
                        progressDialog?.dismiss()
                    }
                }
            ))
            .flatMap { resultHtml: String ->
                confirmRegistration().flatMap { Maybe.just(resultHtml) }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { resultHtml: String ->
                val basePath = url
                // The returned HTML is shown with the signup URL as its base path, and only after
                // confirmRegistration emits.
                WebViewActivity.loadData(
                    this,
                    basePath,
                    resultHtml,
                    title = "",
                    navigationResourceDrawable = R.drawable.ic_close_white_24dp
                )
                // Re-posts the same card number with the current card type. On an ACTIVE, PENDING
                // or FAILED status it shows a success dialog whose dismissal opens the modify
                // screen and finishes this activity.
                pendingAction = {
                    var progressDialog: ProgressDialog? = null
                    cardLinkDisposable?.dispose()
                    cardLinkDisposable = postCard(cardNumber, cardData.cardType)
                        .compose(wrapSingleWithCallbacks(
                            onSubscribed = {
                                progressDialog =
                                    ProgressDialog.show(
                                        this,
                                        null,
                                        getString(R.string.your_request_is_being_processed),
                                        true
                                    )
                            },
                            onFinish = {
                                if (!isFinishing) {
                                    progressDialog?.dismiss()
                                }
                            }
                        ))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(Consumer { data: CardData? ->
                            when (CardStatus.findByName(data?.status?.type)) {
                                // Unlike the menu path, all three states share one dialog here and
                                // get no separate ACTIVE toast.
                                CardStatus.ACTIVE, CardStatus.PENDING, CardStatus.FAILED -> {
                                    AlertDialog.Builder(this)
                                        .setTitle(getString(R.string.success_with_exclamation))
                                        .setMessage(getString(R.string.zipline_card_linked))
                                        .setPositiveButton(getString(R.string.ok), null)
                                        .setOnDismissListener(DialogInterface.OnDismissListener {
                                            // Runs on dismiss, so the screen stays until the
                                            // dialog is closed by OK or otherwise.
                                            data?.let { cardData -> launchModifyCard(cardData) }
                                            finish()
                                        })
                                        .create()
                                        .show()
                                }
                                // The activity stays open so the user can retry from the menu.
                                CardStatus.NONE, null -> {
                                    Toast.makeText(this, getString(R.string.not_linked), Toast.LENGTH_LONG).show()
                                }
                            }
                        }, Consumer { error: Throwable ->
                            Some(error).getOrNull()?.let(createCombinedErrorHandler {}) ?: None
                        })
                }
            }, Consumer { error: Throwable ->
                Some(error).getOrNull()?.let(createCombinedErrorHandler {}) ?: None
            })
    }

    /**
     * Looks up the zip with the key from the geocode_api_key string resource. The request runs on
     * the io scheduler, results arrive on the main thread, and the call is wrapped by
     * withConnectivity.
     */
    private fun geocodeAddress(zip: String): Single<AddressData> =
        withConnectivity(
            addressService?.run {
                getAddress(zip, key = getString(R.string.geocode_api_key))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
            } ?: Single.error(Exception("addressService is null"))
        )

    /**
     * Builds the registration form from the profile and the geocode result and posts it to the
     * signup URL. The Single succeeds with the response body text.
     */
    private fun postZipLine(url: String, cardNumber: String, data: ProfileData?, address: AddressData?): Single<String> {
        // Finds the first profile entry with a matching FieldLabel; a missing entry or value gives
        // "".
        fun getProfileDetail(fieldLabel: String) =
            data?.ProfileDetailList?.firstOrNull { it?.FieldLabel == fieldLabel }?.FieldValue
                .orEmpty()
        // Returns the first component of the first geocode result whose types include the given
        // type, or null.
        fun getAddressComponent(type: String) =
            address?.results?.firstOrNull()?.address_components?.firstOrNull {
                it?.types?.contains(
                    type
                ) ?: false
            }
        // City and State are filled only when the geocode status is exactly "OK"; in every other
        // case they are sent empty.
        val geocodeResult = address?.status == "OK"
        // The Birthday value is parsed with the profile_date_format resource and rewritten as
        // MM/dd/yyyy, so April 7 1990 becomes 04/07/1990. An empty or unparsable value is logged
        // and sent as "".
        val shortBirthdate = try {
            SimpleDateFormat(
                "MM'/'dd'/'yyyy",
                Locale.US
            )
                .format(SimpleDateFormat(getString(R.string.profile_date_format), Locale.US).parse(getProfileDetail("Birthday")))
        } catch (t: Throwable) {
            t.logException()
            ""
        }
        // Every field is always present; missing data is sent as an empty string rather than
        // omitted.
        val formBody = FormBody.Builder()
            .add("CardNumber", cardNumber)
            .add("FirstName", getProfileDetail("First Name"))
            .add("LastName", getProfileDetail("Last Name"))
            .add("Email", getProfileDetail("Email"))
            .add("Street", getProfileDetail("Street"))
            .add("City", whenTrue(geocodeResult)?.let { getAddressComponent("locality")?.long_name.orEmpty() } ?: "")
            .add("State", whenTrue(geocodeResult)?.let { getAddressComponent("administrative_area_level_1")?.short_name.orEmpty() } ?: "")
            .add("Zip", getProfileDetail("Zip Code"))
            .add("MobilePhone", getProfileDetail("Mobile #"))
            .add("Birthdate", shortBirthdate)
            .build()
        val request = Request.Builder()
            .url(url)
            .post(formBody)
            .build()
        // The blocking call runs inside the Single's create block, so it happens on whatever
        // thread subscribes.
        return withConnectivity(singleCreateSafe<String> {
            try {
                // A new OkHttpClient executes the call synchronously through
                // FirebasePerfOkHttpClient.execute, which records it for performance monitoring.
                val response = FirebasePerfOkHttpClient.execute(OkHttpClient().newCall(request))
                // A success emits the body text, or "" if there is no body. Any other status
                // becomes an HttpException built from the raw response. Network IOExceptions are
                // passed on as errors.
                if (response.isSuccessful()) {
                    this.onSuccess(response.body()?.string().orEmpty())
                } else {
                    this.onError(HttpException(Response.error<Any>(response.body()!!, response)))
                }
            } catch (e: IOException) {
                this.onError(e)
            }
        })
    }

    /**
     * linkZipLineCard chains on this, so the registration HTML is shown only once the dialog built
     * by createConfirmDialog emits.
     */
    private fun confirmRegistration() =
        createConfirmDialog(
            getString(R.string.success_with_exclamation),
            getString(R.string.complete_registration_message),
            getString(R.string.proceed),
            getString(R.string.cancel)
        )

    /**
     * Requires a non-empty string made only of letters A–Z, in either case, and digits. For
     * example, "ab12Z" passes, while "12 34" and "12-34" fail.
     */
    fun isValidCardNumber(cardNumber: String) = cardNumber.isNotEmpty() && cardNumberPattern.matcher(cardNumber).matches()

    /**
     * Disposes both chains before the activity is torn down.
     */
    override fun onDestroy() {
        cardLinkDisposable?.dispose()
        zipLineDisposable?.dispose()
        super.onDestroy()
    }

    companion object {
        /**
         * The remainder of the companion object's hashCode by 0xFFFF, so its magnitude is below
         * 0xFFFF and it may be negative.
         */
        val requestCode = hashCode() % 0xFFFF
        /**
         * Compiled once and shared; matches() in isValidCardNumber tests the whole string against
         * it.
         */
        private val cardNumberPattern = Pattern.compile("[A-Z0-9]+", Pattern.CASE_INSENSITIVE)
    }
}
