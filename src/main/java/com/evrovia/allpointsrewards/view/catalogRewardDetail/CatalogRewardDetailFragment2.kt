/*
 * Shows one catalog reward and lets the user claim it. The screen is built from fragment
 * arguments: the image, availability text, a points progress bar, and a claim button enabled only
 * when no more points are needed. A tap on the button picks one of three RxJava flows by the
 * item's fulfillment config type; each flow chains confirm dialogs, network calls and analytics.
 * Their disposables go into a composite that is created in onViewCreated and cleared in
 * onDestroyView. newInstance writes the argument keys that onCreate reads back.
 */
package com.evrovia.allpointsrewards.view.catalogRewardDetail

import android.content.ActivityNotFoundException
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.google.firebase.analytics.FirebaseAnalytics
import com.evrovia.allpointsrewards.analytics.ItemParams
import com.evrovia.allpointsrewards.analytics.ScreenNames
import com.evrovia.allpointsrewards.core.mixpanel.EventValues
import com.evrovia.allpointsrewards.core.mixpanel.Event
import com.evrovia.allpointsrewards.core.mixpanel.MixpanelKeys
import com.evrovia.allpointsrewards.core.location.ActivityLocationSource
import com.evrovia.allpointsrewards.functional.option.Option
import com.evrovia.allpointsrewards.functional.option.None
import com.evrovia.allpointsrewards.functional.option.Some
import com.evrovia.allpointsrewards.functional.option.getOrNull
import com.evrovia.allpointsrewards.functional.option.toOption
import com.evrovia.allpointsrewards.model.AddressComponent
import com.evrovia.allpointsrewards.model.AddressData
import com.evrovia.allpointsrewards.model.AddressService
import com.evrovia.allpointsrewards.model.CatalogRewardItem
import com.evrovia.allpointsrewards.model.ClaimData
import com.evrovia.allpointsrewards.model.ClaimsService
import com.evrovia.allpointsrewards.model.ProfileData
import com.evrovia.allpointsrewards.model.PostCatalogRewardClaim
import com.evrovia.allpointsrewards.view.catalogRewardDetail.util.AspectRatioImageView
import com.evrovia.allpointsrewards.view.claimScreen.ClaimActivity
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.NewRewardActivity
import com.evrovia.allpointsrewards.view.observableUtil.createConfirmDialog
import com.evrovia.allpointsrewards.view.observableUtil.createCombinedErrorHandler
import com.evrovia.allpointsrewards.view.observableUtil.maybeWithCallbacks
import com.evrovia.allpointsrewards.view.observableUtil.postProfile
import com.evrovia.allpointsrewards.view.withHttpScheme
import com.evrovia.riiser.R
import com.squareup.picasso.Picasso
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import retrofit2.Retrofit

/**
 * Reads all its state from arguments in onCreate; creating it without newInstance (or the same
 * keys) makes onCreate throw on the `!!` reads.
 */
class CatalogRewardDetailFragment2 : Fragment() {

    /**
     * Holds the claim flows started by the button. It is lateinit and only assigned in
     * onViewCreated, so onDestroyView depends on onViewCreated having run first.
     */
    private lateinit var onViewCreatedCompositeDisposable: CompositeDisposable
    /**
     * Its latitude, longitude and accuracy are turned into strings and sent with every claim, both
     * through postClaim and through the ClaimActivity extras.
     */
    private lateinit var location:Location
    private lateinit var catalogRewardItem:CatalogRewardItem
    /**
     * Used only by the in-store barcode flow to choose between the claim dialog and the
     * must-be-at-store dialog.
     */
    private var withinClaimRadius:Boolean = false
    /**
     * Taken from the reward item's id in onCreate, not from a separate argument; a null id throws
     * there.
     */
    private lateinit var catalogId:String
    private lateinit var rewardId:String
    /**
     * Kept as a field so onDestroyView can cancel the Picasso load still aimed at this view.
     */
    private lateinit var mediaView: AspectRatioImageView

    /**
     * Looked up on each access from the application's API client; the two service getters below
     * call retrofit.create each time they are read.
     */
    private val retrofit: Retrofit get() {
        val application: AllPointRewardsApplication = AllPointRewardsApplication.getInstance()
        return application.apiClient.retrofit
    }

    private val addressService: AddressService
        get() {

        return retrofit.create<AddressService>(AddressService::class.java)
    }

    private val claimsService: ClaimsService get() {

        return retrofit.create<ClaimsService>(ClaimsService::class.java)
    }

    private var viewCache: HashMap<Int, View>? = null

    /**
     * Reads the four values stored by newInstance. Any missing parcelable or string throws a
     * NullPointerException from `!!`; a missing boolean reads as false.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        location = arguments!!.getParcelable<Location>("LOCATION")!!
        rewardId = arguments!!.getString("REWARD_ID")!!
        catalogRewardItem = arguments!!.getParcelable<CatalogRewardItem>("CATALOG_REWARD_ITEM")!!
        withinClaimRadius = arguments!!.getBoolean("WITHIN_CLAIM_RADIUS")
        catalogId = catalogRewardItem.id!!

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_reward_item, container, false)
    }

    /**
     * Fills every view from catalogRewardItem and wires the claim button; no network call happens
     * until the button is tapped.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        mediaView = view.findViewById<AspectRatioImageView>(R.id.media)!!
        // Takes the first media entry whose type is exactly "image"; a null media list or no such
        // entry leaves the image view empty.
        val imageMedia = catalogRewardItem.media?.find { it?.type == "image" }
        val url = imageMedia?.url
        if (url != null) {
            // The image is only loaded when withHttpScheme returns a non-null value.
            val ur = withHttpScheme(url)
            if (ur != null) {
                val imagePicasso = Picasso.get().load(ur)
                imagePicasso.into(mediaView)
            }
        }

        var tagger = view.findViewById<TextView>(R.id.tagger)!!
        tagger.text = catalogRewardItem.availabilityMessage
        // Null and empty messages both hide the tag view, so no blank space is left for it.
        tagger.visibility = if (catalogRewardItem.availabilityMessage?.isNotEmpty() == true) View.VISIBLE else View.GONE
        var rewardsTitle = view.findViewById<TextView>(R.id.rewardsTitle)!!
        rewardsTitle.text = catalogRewardItem.title
        var description = view.findViewById<TextView>(R.id.description)!!
        description.text = catalogRewardItem.description
        var pointsRequiredMessage = view.findViewById<TextView>(R.id.pointsRequiredMessage)!!
        pointsRequiredMessage.text = catalogRewardItem.pointsRequiredMessage
        // Progress is the share of required points already earned. For example, pointsNeeded 250
        // and pointsRequired 1000 give (1 − 0.25) × 100 = 75. If either value is null, the bar
        // keeps its layout value.
        if (catalogRewardItem.pointsNeeded != null && catalogRewardItem.pointsRequired != null) {
            var progressBar = view.findViewById<ProgressBar>(R.id.progressBar)!!
            progressBar.progress =
                    ((1.0 - (catalogRewardItem.pointsNeeded!!.toDouble() / catalogRewardItem.pointsRequired!!.toDouble())) * 100.0).toInt()
        }

        var pointsNeededMessage = view.findViewById<TextView>(R.id.pointsNeededMessage)!!
        pointsNeededMessage.text = catalogRewardItem.pointsNeededMessage
        var claimButton = view.findViewById<Button>(R.id.claimButton)!!
        // Only an exact 0.0 enables claiming; null or any other amount leaves the button disabled.
        claimButton.isEnabled = if (catalogRewardItem.pointsNeeded == 0.0) true else false
        var unavailableMessage = view.findViewById<TextView>(R.id.unavailableMessage)!!
        // The message shows unless isAvailable is exactly true, so a null flag counts as
        // unavailable.
        unavailableMessage.visibility = if (catalogRewardItem.isAvailable == true) View.GONE else View.VISIBLE
        unavailableMessage.text = catalogRewardItem.unavailableMessage

        // A new composite is made for each view, so a recreated view does not share one with a
        // destroyed view.
        onViewCreatedCompositeDisposable = CompositeDisposable()
        claimButton.setOnClickListener(){
            var disposable: Disposable
            // Only these three exact strings start a flow; any other value, null included, falls
            // to the update prompt.
            when(catalogRewardItem.fulfillmentConfigType){
                "InStoreBarcode" -> disposable = claimRewardFlow()
                "ExtFulfillment" ->  disposable = extFulfillmentFlow()
                "LoyaltyReward" -> disposable = selectRewardFlow()
                else -> {
                    // Unknown fulfillment type: ask the user to update the app
                    val builder = android.support.v7.app.AlertDialog.Builder(requireActivity())
                    builder.setMessage(getString(R.string.please_update_message))
                            .setPositiveButton(getString(R.string.ok)) { _, _ ->
                                //Call Play Store Application
                                try {
                                    // Opens the store URL from resources; if no app can handle the
                                    // intent, a toast is shown.
                                    startActivity(
                                            Intent(
                                                    Intent.ACTION_VIEW,
                                                    Uri.parse(getString(R.string.market_url))
                                            )
                                    )
                                } catch (anf: ActivityNotFoundException) {
                                    Toast.makeText(
                                            context,
                                            getString(R.string.cannot_open_play_store),
                                            Toast.LENGTH_LONG
                                    )
                                            .show()
                                }
                            }
                            .setNegativeButton(getString(R.string.cancel), null)
                            .show()

                    // Returns here because this branch never assigns disposable, and the add below
                    // would need it.
                    return@setOnClickListener
                }

            }
            // Ties the flow's subscription to the view, so clearing the composite in onDestroyView
            // disposes any flow still running.
            onViewCreatedCompositeDisposable.add(disposable)

    }

     }

    /**
     * Cancels the image request and disposes running flows. clear() keeps the composite usable,
     * unlike dispose().
     */
    override fun onDestroyView() {
        super.onDestroyView()
        Picasso.get().cancelRequest(mediaView)
        onViewCreatedCompositeDisposable.clear()
        clearViewCache()
    }

    /**
     * Builds the external fulfillment chain. The host activity must implement
     * ActivityLocationSource, or the cast throws. The location result is passed to postProfile as
     * a nullable value. A blank zip code or a failed geocode lookup becomes None, so address
     * errors never stop the chain. The profile and address go to the profile confirmation, then to
     * the third-party dialog, and then postClaim. In a Maybe chain, any step that completes
     * without a value ends the chain before the claim is posted.
     */
    private fun fetchClaimData(): Maybe<ClaimData> {
        return (requireActivity() as ActivityLocationSource).requester.getLocationResult()
                .flatMap {location_ ->
                    requireActivity().postProfile(location_.getOrNull())
                            .toMaybe() }
                .flatMap {profile_ ->
                    var postalCode_ = profile_.ProfileDetailList?.find { it?.FieldLabel == "Zip Code"}?.FieldValue
                    (if (postalCode_.isNullOrBlank()) {
                        // The explicit type lets both branches agree on
                        // Single<Option<AddressData>> before they are paired with the profile.
                        Single.just<Option<AddressData>>(None)
                    } else {
                        getAddress(postalCode_!!)
                            .map { it.toOption() }
                            .onErrorReturn { None }
                    }).map { Pair(profile_, it) }.toMaybe()
                }.flatMap { (profile_, address_) ->
                    confirmProfileFlow(profile_, address_.getOrNull()) }
                .flatMap { showThirdPartyDialog() }
                .flatMap {postClaim()}
    }


    /**
     * Calls the geocode service with the key from resources. It subscribes on the IO scheduler and
     * delivers on the main thread. If the call expression is null, an error Single is returned
     * instead.
     */
    private fun getAddress(postalCode: String): Single<AddressData> {

        return addressService.getAddress(postalCode, key = getString(R.string.geocode_api_key))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                ?: Single.error(Exception("Postal Code Service is null"))
    }

    /**
     * Format arguments are claim minutes, title and required points, in that order. Doubles are
     * truncated with toInt, and a null value is passed to format as null.
     */
    private fun buildClaimDialog(hostActivity: FragmentActivity): Maybe<Unit> {
        return hostActivity.createConfirmDialog(
                hostActivity.getString(R.string.claim_this_reward),
                String.format(hostActivity.getString(R.string.claim_this_reward_in_store_message),
                        catalogRewardItem.claimTimeMinutes?.toInt(),
                        catalogRewardItem.title,
                        catalogRewardItem.pointsRequired?.toInt()),
                hostActivity.getString(R.string.claim_now),
                hostActivity.getString(R.string.cancel))
    }



    /**
     * A single-button dialog; format is called with no arguments, so the resource text is used as
     * is.
     */
    private fun buildMustBeAtStoreDialog(hostActivity: FragmentActivity): Maybe<Unit> {
        return hostActivity.createConfirmDialog(
                hostActivity.getString(R.string.you_must_be_at_the_store),
                String.format(hostActivity.getString(R.string.you_must_be_at_the_store_message)),
                hostActivity.getString(R.string.ok)
        )
    }

    /**
     * Confirms a third-party claim, using the reward title and required points truncated to an
     * int.
     */
    private fun showThirdPartyDialog(): Maybe<Unit> {
        return requireActivity().createConfirmDialog(
                getString(R.string.claim_this_reward),
                String.format(getString(R.string.claim_this_reward_3rd_party_message),
                        catalogRewardItem.title,
                        catalogRewardItem.pointsRequired?.toInt()),
                getString(R.string.claim_now),
                getString(R.string.cancel))
    }


    /**
     * The profile message takes name, email, address block and mobile number. The name is "First
     * Last", so a missing name gives one space. The address block is the street, then "city, state
     * " only when the geocode status is "OK", then zip, then country. For example: "12 Main
     * St\nSpringfield, IL 62701\nUS".
     */
    private fun confirmProfileFlow(profileData: ProfileData, addressData_: AddressData?): Maybe<Unit> {
        val hostActivity = requireActivity()
        return hostActivity.createConfirmDialog(
                getString(R.string.confirm_your_profile),
                String.format(getString(R.string.confirm_your_profile_message),
                        (profileField(profileData, "First Name", "") + " " +
                                profileField(profileData, "Last Name", "")),
                        profileField(profileData, "Email", ""),

                        "" + profileField(profileData, "Street", getString(R.string.address_not_provided)) + '\n' +
                                (if (addressData_?.status == "OK")
                                    "" + (addressComponent(addressData_, "locality")?.long_name ?: "") + ", " +
                                            (addressComponent(addressData_, "administrative_area_level_1")?.short_name ?: "") + ' '
                                        else "") +
                                "" + profileField(profileData, "Zip Code", getString(R.string.postal_code_not_provided)) + '\n' +
                                "" + profileField(profileData, "Country", getString(R.string.country_not_provided)),

                        profileField(profileData, "Mobile #", getString(R.string.not_provided))
                ),
                getString(R.string.continue_text),
                getString(R.string.cancel)
        )
    }

    /**
     * Uses the first entry whose label matches exactly. A missing entry, a null value or a blank
     * value all return the default.
     */
    private fun profileField(data: ProfileData?, fieldLabel: String, default: String): String {
        return data?.ProfileDetailList?.find {
            it?.FieldLabel == fieldLabel
        }?.FieldValue?.takeIf { !it.isBlank() } ?: default
    }

    /**
     * Only the first geocode result is searched, for the first component whose types list contains
     * the given type.
     */
    private fun addressComponent(addressData: AddressData?, component: String): AddressComponent? {
        return addressData?.results?.firstOrNull()?.address_components?.find { it?.types?.contains(component) ?: false }
    }



    /**
     * Sends the ids with the location as decimal strings from Double/Float toString, e.g. latitude
     * 40.5 becomes "40.5".
     */
    private fun postClaim(): Maybe<ClaimData> =
            requireActivity()
                    .PostCatalogRewardClaim(claimsService, rewardId, catalogId, location.latitude.toString(), location.longitude.toString(), location.accuracy.toString())
                    .toMaybe()


    /**
     * In-store barcode flow. Inside the claim radius, a confirmed dialog opens ClaimActivity.
     * Outside it, only the must-be-at-store dialog is shown.
     */
    private fun claimRewardFlow(): Disposable {


        return (if (withinClaimRadius) {
            buildClaimDialog(requireActivity())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // ClaimActivity gets the same ids and coordinates that postClaim would
                        // send, so it can make the claim itself.
                        val intent = Intent(context, ClaimActivity::class.java)
                                .putExtra("rewardId", rewardId)
                                .putExtra("catalogId", catalogId)
                                .putExtra("latitude", location.latitude.toString())
                                .putExtra("longitude", location.longitude.toString())
                                .putExtra("accuracy", location.accuracy.toString())
                                .putExtra("offerType", EventValues.android)

                        // Started from the activity, so ClaimActivity is stacked on the host
                        // activity rather than replacing this fragment.
                        requireActivity().startActivity(intent)
                    }, {
                        // Hand the failure to the shared error handler
                        Some(it).getOrNull()?.let(requireActivity().createCombinedErrorHandler {}) ?: None
                    })
        } else {
            // Both the result and any error of this dialog are ignored; it only informs the user.
            buildMustBeAtStoreDialog(requireActivity())
                    .subscribe({}, {})
        })
    }


    /**
     * External fulfillment flow built on fetchClaimData. The overlay and progress views are found
     * in the host activity and must exist there. The two callbacks given to maybeWithCallbacks set
     * and undo the busy state. For Mixpanel, placeId is dropped only when it parses to 0. A
     * non-numeric id is still sent, because toIntOrNull gives null and null != 0: "0" becomes
     * null, "17" stays "17", "abc" stays "abc".
     */
    private fun extFulfillmentFlow(): Disposable {
        val progressBar = requireActivity().findViewById<View>(R.id.catalog_progress_bar)!!
        val catalogOverlay = requireActivity().findViewById<View>(R.id.catalog_overlay)!!

        return fetchClaimData()
                .compose(
                        maybeWithCallbacks<ClaimData>(
                                {
                                    catalogOverlay.isClickable = true
                                    progressBar.visibility = View.VISIBLE
                                },
                                {
                                    catalogOverlay.isClickable = false
                                    progressBar.visibility = View.GONE
                                }
                        ))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ claimData ->
                    Event.OfferClaimed.sendWithProperties(requireActivity(), mapOf(
                            MixpanelKeys.catalogId to catalogId,
                            MixpanelKeys.offerType to EventValues.externalFulfilment,
                            MixpanelKeys.offerCategory to EventValues.android,
                            MixpanelKeys.rewardId to rewardId,
                            MixpanelKeys.rewardOffer to claimData.description,
                            MixpanelKeys.rewardTitle to claimData.title,
                            MixpanelKeys.placeId to (if (claimData.placeId?.toIntOrNull() != 0) claimData.placeId else null),
                            MixpanelKeys.placeName to claimData.placeName
                    ))

                    // The Firebase VIEW_ITEM event uses the claim response's description and
                    // title, not the catalog item's text as selectRewardFlow does.
                    val firebaseAnalytics = AllPointRewardsApplication.getInstance().firebaseAnalytics

                    val bundle = Bundle()
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, rewardId)
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, claimData.description)
                    bundle.putString(ItemParams.itemDescription, claimData.title)
                    bundle.putString(ItemParams.claimType, ScreenNames.externalFulfilment)
                    bundle.putString(ItemParams.catalogId, catalogId)
                    bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, ScreenNames.deal)
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, ScreenNames.claim)
                    firebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle)

                    // Refreshes the reward detail screen once the claim is done
                    val refreshRewardDetail: () -> Unit = {
                        val fragment = requireActivity().supportFragmentManager.findFragmentById(R.id.reward_detail_fragment)
                        (fragment as? CatalogRewardDetailFragment)?.refresh()
                    }
                    // A true showCustomDialog shows the server's title and message, with resource
                    // fallbacks, and refreshes on dismiss. Otherwise it refreshes at once. The
                    // refresh only acts when the fragment in reward_detail_fragment is a
                    // CatalogRewardDetailFragment; any other fragment, or none, is skipped.
                    if (claimData.showCustomDialog == true) {
                        android.support.v7.app.AlertDialog.Builder(requireActivity())
                                .setTitle(claimData.confirmationDialog?.title ?: getString(R.string.your_information_has_been_sent))
                                .setMessage(claimData.confirmationDialog?.message ?: getString(R.string.check_your_email_for_more_details))
                                .setPositiveButton(getString(R.string.ok), null)
                                .setOnDismissListener { refreshRewardDetail() }
                                .show()
                    } else {
                        refreshRewardDetail()
                    }
                }, {
                    Some(it).getOrNull()?.let(requireActivity().createCombinedErrorHandler {}) ?: None
                })
    }

    /**
     * Loyalty reward flow: one confirm dialog, then postClaim, with no location lookup, profile
     * post or address step. Success logs analytics and opens NewRewardActivity.
     */
    private fun selectRewardFlow(): Disposable {
        val progressBar = requireActivity().findViewById<View>(R.id.catalog_progress_bar)!!
        val catalogOverlay = requireActivity().findViewById<View>(R.id.catalog_overlay)!!

        return requireActivity().createConfirmDialog(
                getString(R.string.select_this_reward),
                String.format(getString(R.string.select_this_reward_message),
                        catalogRewardItem.title,
                        catalogRewardItem.pointsRequiredMessage),
                getString(R.string.select_positive),
                getString(R.string.cancel))
                .flatMap { postClaim() }
                .compose(
                        maybeWithCallbacks<ClaimData>(
                                {catalogOverlay.isClickable = true
                                    progressBar.visibility = View.VISIBLE
                                },
                                {
                                    catalogOverlay.isClickable = false
                                    progressBar.visibility = View.GONE
                                }
                        ))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Here placeId is kept only when it parses to a non-zero int. "0" and
                    // non-numeric ids such as "abc" both become null, while "17" stays "17".
                    Event.OfferClaimed.sendWithProperties(requireActivity(), mapOf(
                            MixpanelKeys.catalogId to catalogId,
                            MixpanelKeys.offerType to EventValues.dealOffer,
                            MixpanelKeys.offerCategory to EventValues.android,
                            MixpanelKeys.rewardId to rewardId,
                            MixpanelKeys.rewardOffer to catalogRewardItem.title,
                            MixpanelKeys.rewardTitle to catalogRewardItem.description,
                            MixpanelKeys.placeId to it.placeId?.toIntOrNull()?.takeIf { id -> id != 0 }?.let { _ -> it.placeId },
                            MixpanelKeys.placeName to it.placeName
                    ))

                    // Logged as a loyalty reward claim, with the catalog item's title and
                    // description rather than values from the claim response.
                    val myAppRef = AllPointRewardsApplication.getInstance();
                    val firebaseAnalytics = myAppRef.firebaseAnalytics

                    val bundle = Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, rewardId)
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, catalogRewardItem.title)
                    bundle.putString(ItemParams.itemDescription, catalogRewardItem.description)
                    bundle.putString(ItemParams.claimType, ScreenNames.loyaltyReward)
                    bundle.putString(ItemParams.catalogId, catalogId)
                    bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, ScreenNames.deal)
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, ScreenNames.claim)
                    firebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle)

                    // Launched with no extras, so NewRewardActivity gets nothing about this claim
                    // from the intent.
                    val intent = Intent(requireActivity(), NewRewardActivity::class.java)
                    requireActivity().startActivity(intent)
                }, {
                    Some(it).getOrNull()?.let(requireActivity().createCombinedErrorHandler {}) ?: None
                })
    }


    /**
     * Empties the view cache if one exists; it is called from onDestroyView.
     */
    fun clearViewCache() {
        viewCache?.clear() }


    companion object {

        /**
         * Stores the values under the keys onCreate reads. The reward item must have a non-null
         * id, since onCreate copies it into catalogId.
         */
        fun newInstance(catalogRewardItem: CatalogRewardItem, rewardId: String, location: Location, withinClaimRadius: Boolean): CatalogRewardDetailFragment2 {
            val catalogRewardDetailFragment = CatalogRewardDetailFragment2()
            val args = Bundle()
            args.putParcelable("LOCATION", location)
            args.putString("REWARD_ID", rewardId)
            args.putParcelable("CATALOG_REWARD_ITEM", catalogRewardItem)
            args.putBoolean("WITHIN_CLAIM_RADIUS", withinClaimRadius)
            catalogRewardDetailFragment.arguments = args
            return catalogRewardDetailFragment
        }
    }
}
