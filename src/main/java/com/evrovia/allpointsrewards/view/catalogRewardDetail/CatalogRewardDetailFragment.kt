/*
 * Shows the details of one catalog reward. It finds a location, from the launching intent's
 * "location" extra or else from the activity's location requester, and asks a retained
 * CatalogRewardFragment2 to request the reward for the intent's "rewardId" at that location. It
 * then renders every result that fragment's observable emits. onCreate finds the retained fragment
 * and wires sharing, onViewCreated binds the views and subscribes to results, and onStart starts a
 * location request that onStop disposes. A share tap takes the next result to build a share
 * dialog. The view reward button opens CatalogRewardFragment on a "carousel" back stack entry,
 * which each new location request pops.
 */
package com.evrovia.allpointsrewards.view.catalogRewardDetail

import android.content.DialogInterface
import android.graphics.Color
import android.location.Location
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentTransaction
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.transition.Fade
import android.transition.Slide
import android.transition.TransitionSet
import android.transition.Visibility
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import com.facebook.CallbackManager
import com.google.firebase.analytics.FirebaseAnalytics
import com.evrovia.allpointsrewards.analytics.ItemParams
import com.evrovia.allpointsrewards.analytics.ScreenNames
import com.evrovia.allpointsrewards.core.location.ActivityLocationSource
import com.evrovia.allpointsrewards.core.location.LocationUnavailableException
import com.evrovia.allpointsrewards.core.mixpanel.Event
import com.evrovia.allpointsrewards.core.mixpanel.EventValues
import com.evrovia.allpointsrewards.core.mixpanel.MixpanelKeys
import com.evrovia.allpointsrewards.core.utility.share.ShareItDialog
import com.evrovia.allpointsrewards.functional.either.Either
import com.evrovia.allpointsrewards.functional.either.Left
import com.evrovia.allpointsrewards.functional.either.Right
import com.evrovia.allpointsrewards.functional.either.UnitRight
import com.evrovia.allpointsrewards.functional.option.None
import com.evrovia.allpointsrewards.functional.option.Some
import com.evrovia.allpointsrewards.functional.option.flatMap
import com.evrovia.allpointsrewards.model.CatalogRewardsResponse
import com.evrovia.allpointsrewards.view.isLollipopOrLater
import com.evrovia.allpointsrewards.view.logException
import com.evrovia.allpointsrewards.view.withHttpScheme
import com.evrovia.allpointsrewards.view.observableUtil.createCombinedErrorHandler
import com.evrovia.allpointsrewards.view.catalogRewardDetail.list.DividerDecoration
import com.evrovia.allpointsrewards.view.catalogRewardDetail.list.RewardListAdapter
import com.evrovia.allpointsrewards.view.catalogRewardDetail.pager.CirclePageIndicator
import com.evrovia.allpointsrewards.view.catalogRewardDetail.pager.RewardPagerAdapter
import com.evrovia.allpointsrewards.view.catalogRewardDetail.pager.RewardViewPager
import com.evrovia.allpointsrewards.view.catalogRewardDetail.util.BarcodeBitmapTask
import com.evrovia.allpointsrewards.view.catalogRewardDetail.util.BarcodeType
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.riiser.R
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

/**
 * Needs the host activity to be an AppCompatActivity that also implements ActivityLocationSource
 * when no location extra is given. A CatalogRewardFragment2 must already be added under its
 * canonical class name as tag.
 */
class CatalogRewardDetailFragment : Fragment() {
    private lateinit var divider: View
    private lateinit var noBarcodeMessage: TextView

    /**
     * Holds the subscriptions tied to the current view: results, pull-to-refresh and refresh(). It
     * is created anew in each onViewCreated and disposed in onDestroyView, so any work added to it
     * ends with the view.
     */
    private lateinit var onViewCreatedCompositeDisposable: CompositeDisposable

    /**
     * Set in onCreate. The cast is non-null, so onCreate throws if no fragment has that tag.
     */
    private lateinit var catalogRewardRetainedFragment: CatalogRewardFragment2
    /**
     * Gets one Unit per tap on the share menu item. The subscription made in onCreate turns each
     * tap into a share dialog.
     */
    private lateinit var shareButtonPublishSubject: PublishSubject<Unit>
    /**
     * Share subscription, which lives from onCreate to onDestroy and so outlives the fragment's
     * views.
     */
    private lateinit var onCreateDisposable: Disposable

    /**
     * Reassigned on each onStart and disposed in the matching onStop, so at most one start-driven
     * location request is live.
     */
    private lateinit var onStartDisposable: Disposable

    private lateinit var mainContent: View

    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var rewardViewPager: RewardViewPager
    private lateinit var circlePageIndicator: CirclePageIndicator
    private lateinit var rewardsTitle: TextView
    private lateinit var description: TextView
    private lateinit var viewRewardButton: Button
    private lateinit var pointsAccruedMessage: TextView
    private lateinit var expiration: TextView
    private lateinit var scan: TextView
    private lateinit var barcodeLayout: LinearLayout
    private lateinit var barcode: ImageView
    private lateinit var barcodeNumber: TextView
    private lateinit var fakeBarcodeLayout: RelativeLayout
    private lateinit var fakeBarcodeImage: ImageView

    /**
     * Facebook callbackManager for sharing.
     */
    private val callbackManager = CallbackManager.Factory.create()

    /**
     * The subject must exist before the share subscription is built here, and before any menu tap
     * can call onNext on it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        shareButtonPublishSubject = PublishSubject.create()

        // The lookup happens only once, so the fragment keeps this reference to the retained
        // fragment for its whole life.
        catalogRewardRetainedFragment = (requireActivity() as AppCompatActivity).supportFragmentManager
            .findFragmentByTag(CatalogRewardFragment2::class.java.canonicalName) as CatalogRewardFragment2

        // take(1) limits each tap to a single result, so later emissions of the result observable
        // do not open more dialogs. A Left result does nothing.
        onCreateDisposable = shareButtonPublishSubject
            .flatMap { catalogRewardRetainedFragment.getResultObservable().take(1) }
            .subscribe { either ->
                when (either) {
                    is Left -> either
                    is Right -> {
                        // Only the reward response is used and the location is ignored.
                        val (_, rewardsResponse) = either.right
                        val activity = this@CatalogRewardDetailFragment.requireActivity()
                        val intent = activity.intent

                        // The Firebase share event is logged only when the intent carries a
                        // "rewardId". The dialog below is shown either way.
                        intent?.getStringExtra("rewardId")?.also { rewardId ->
                            AllPointRewardsApplication.getInstance().firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SHARE,
                                Bundle().apply {
                                    @Suppress("SpellCheckingInspection")
                                    putString(FirebaseAnalytics.Param.ITEM_ID, rewardId)
                                    putString(FirebaseAnalytics.Param.CONTENT_TYPE, ScreenNames.catalogReward)
                                })
                        }

                        // The image URL is the URL of the first media entry whose type is "image",
                        // passed through withHttpScheme. It may be null when no such entry exists.
                        ShareItDialog(
                            this@CatalogRewardDetailFragment.requireActivity(),
                            withHttpScheme(rewardsResponse.media?.firstOrNull { it?.type == "image" }?.url),
                            rewardsResponse.description,
                            rewardsResponse.title,
                            2,
                            callbackManager)
                            .show()

                        // The value of the when is discarded by subscribe. It only keeps the
                        // branches the same type.
                        UnitRight
                    }
                }
            }
    }

    /**
     * Ends the share subscription. A share tap after this point would not open a dialog.
     */
    override fun onDestroy() {
        super.onDestroy()
        onCreateDisposable.dispose()
    }

    //<editor-fold desc="Lifecycle">
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(
            R.layout.fragment_reward_detail,
            container,
            false)

    /**
     * Runs after onCreate, so catalogRewardRetainedFragment is already set when the result
     * subscription below is made.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.setHasOptionsMenu(true)

        // A CompositeDisposable cannot be reused once it is disposed in onDestroyView, so each
        // view gets a new one.
        onViewCreatedCompositeDisposable = CompositeDisposable()

        swipeRefreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)!!.apply {
            setColorSchemeResources(R.color.toolbar)

            // Each pull starts a new location request and adds it to the view's composite, so a
            // request still running ends with the view.
            setOnRefreshListener {
                subscribeToLocation().also { onViewCreatedCompositeDisposable.add(it) }
            }

            // The spinner shows until the first result arrives. The result handler then clears it.
            isRefreshing = true
        }

        mainContent = view.findViewById<View>(R.id.main_content)!!
        rewardViewPager = view.findViewById<RewardViewPager>(R.id.reward_view_pager)!!
        circlePageIndicator = view.findViewById<CirclePageIndicator>(R.id.circle_page_indicator)!!
        rewardsTitle = view.findViewById<TextView>(R.id.rewards_title)!!
        description = view.findViewById<TextView>(R.id.description)!!
        viewRewardButton = view.findViewById<Button>(R.id.view_reward_button)!!
        pointsAccruedMessage = view.findViewById<TextView>(R.id.points_accrued_message)!!
        expiration = view.findViewById<TextView>(R.id.expiration)!!
        divider = view.findViewById<View>(R.id.divider)!!
        scan = view.findViewById<TextView>(R.id.scan)!!
        barcodeLayout = view.findViewById<LinearLayout>(R.id.barcode_layout)!!
        barcode = view.findViewById<ImageView>(R.id.barcode)!!
        barcodeNumber = view.findViewById<TextView>(R.id.barcode_number)!!
        fakeBarcodeLayout = view.findViewById<RelativeLayout>(R.id.fake_barcode_layout)!!
        fakeBarcodeImage = view.findViewById<ImageView>(R.id.fake_barcode_image)!!
        noBarcodeMessage = view.findViewById<TextView>(R.id.no_barcode_message)!!
        recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)!!

        recyclerView.addItemDecoration(DividerDecoration(ContextCompat.getDrawable(
            view.context, R.drawable.reward_divider_line), false, false))

        // Every emission, whether success or failure, stops the refresh spinner. A Left goes to
        // the combined error handler, whose callback finishes the activity. A Right fills the
        // views from the response half of the pair.
        onViewCreatedCompositeDisposable.add(
            catalogRewardRetainedFragment.getResultObservable().subscribe { result: Either<Throwable, Pair<Location, CatalogRewardsResponse>> ->
                swipeRefreshLayout.isRefreshing = false

                when (result) {
                    is Left -> Some(result.left).flatMap {
                        requireActivity().createCombinedErrorHandler { requireActivity().finish() }(it)
                    }
                    is Right -> populateViews(result.right.second)
                }
            })
    }

    /**
     * Disposes the result, pull-to-refresh and refresh() subscriptions, so none of them touch
     * views that no longer exist.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        onViewCreatedCompositeDisposable.dispose()
    }

    /**
     * On fragment start subscribe to location.
     */
    override fun onStart() {
        super.onStart()
        // A request is made on every start, so coming back to the screen reloads the reward for a
        // fresh location.
        onStartDisposable = subscribeToLocation()
    }

    override fun onStop() {
        super.onStop()
        // Disposing here stops the location stream only. A reward request already handed to the
        // retained fragment is not cancelled by this.
        onStartDisposable.dispose()
    }

    //</editor-fold>

    //<editor-fold desc="Options Menu">
    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // The menu holds the share item handled in onOptionsItemSelected.
        inflater.inflate(R.menu.new_reward_detail_menu, menu)
    }

    /**
     * Only the share item is handled here. Every other item goes to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        if (item.itemId == R.id.share) {
            shareButtonPublishSubject.onNext(Unit)
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    //</editor-fold>

    /**
     * Load reward details when location is delivered.
     *
     * If we have an arg for Location, immediately emit that Location value. Otherwise, get the
     * position from the activity's location requester.
     */
    fun subscribeToLocation(): Disposable {
        // Pop the "carousel" back stack entry if one is present
        try {
            // The flag 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE, so the "carousel" entry and
            // everything above it are popped. popBackStack throws IllegalStateException once the
            // state is saved, and the exception is logged here instead of crashing.
            requireActivity()
                .supportFragmentManager
                .popBackStack("carousel", 1)
        } catch (e: IllegalStateException) {
            logException(e)
        }

        val activity = this@CatalogRewardDetailFragment.requireActivity()
        val intent = activity.intent
        // With the extra, the observable emits that one Location. Without it, the result of the
        // activity's requester.getLocation() is turned into an observable.
        val bundleLocation = intent.getParcelableExtra<Location>("location")
        // Build location observable
        val locationObservable: Observable<Location> = bundleLocation?.let { Observable.just(bundleLocation) }
            ?: (requireActivity() as ActivityLocationSource).requester.getLocation().toObservable()

        // Observe changes in position and call the reward detail API
        return locationObservable
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ location -> catalogRewardRetainedFragment.requestReward(requireActivity().intent.getStringExtra("rewardId")!!, location) },
                { error ->
                    Some(error)
                        .flatMap {
                            // LocationUnavailableException gets its own dialog and maps to None,
                            // so the combined handler is not also called. Any other error goes on
                            // to that handler.
                            when (it) {
                                is LocationUnavailableException -> {
                                    // With no context the fragment is detached, so no dialog is
                                    // shown. Otherwise dismissing the dialog finishes the
                                    // activity.
                                    context?.let { context ->
                                        AlertDialog.Builder(context)
                                            .setTitle(R.string.unable_to_get_your_location)
                                            ?.setPositiveButton(R.string.ok, null)
                                            ?.setOnDismissListener(DialogInterface.OnDismissListener { requireActivity().finish() })
                                            ?.show()
                                    }
                                    None
                                }
                                else -> Some(it)
                            }
                        }
                        .flatMap { e -> requireActivity().createCombinedErrorHandler { requireActivity().finish() }(e) }
                })
    }

    /** Loads the reward again, kept with this fragment's view (a caller's view may end first). */
    fun refresh() {
        // Uses the view's composite, so refresh() may only be called between onViewCreated and
        // onDestroyView.
        onViewCreatedCompositeDisposable.add(subscribeToLocation())
    }

    private fun populateViews(rewardDetailResponse: CatalogRewardsResponse) {
        // log Mixpanel and Firebase analytics events
        rewardDetailResponse.apply {

            // Runs on every Right result, including each refresh, so each load sends one
            // OfferViewed event and one Firebase VIEW_ITEM event.
            Event.OfferViewed.sendWithProperties(requireActivity(), mapOf(
                MixpanelKeys.category to EventValues.catalogReward,
                MixpanelKeys.offerId to id,
                MixpanelKeys.offerTitle to title,
                MixpanelKeys.offerDescription to description,
                MixpanelKeys.pointsAccrued to pointsAccrued?.toInt(),
                MixpanelKeys.status to status,
                MixpanelKeys.expiration to formatDate(expiration, "yyyy-MM-dd")))

            AllPointRewardsApplication.getInstance().firebaseAnalytics.logEvent(
                FirebaseAnalytics.Event.VIEW_ITEM,
                Bundle().apply {
                    putString(FirebaseAnalytics.Param.ITEM_ID, id.toString())
                    putString(FirebaseAnalytics.Param.ITEM_NAME, title)
                    putString(ItemParams.itemDescription, description)
                    putString(FirebaseAnalytics.Param.ITEM_CATEGORY, ScreenNames.catalogReward)
                    @Suppress("SpellCheckingInspection")
                    putString(FirebaseAnalytics.Param.CONTENT_TYPE, ScreenNames.offer)
                    // A missing pointsAccrued is reported as "0" to Firebase. The Mixpanel map
                    // above gets null for it instead.
                    putString(FirebaseAnalytics.Param.SCORE, pointsAccrued?.toString() ?: "0")
                    putString(ItemParams.status, status)
                    putString(FirebaseAnalytics.Param.END_DATE, formatDate(expiration, "yyyy-MM-dd"))
                })
        }

        // Null media entries are dropped. The page indicator is attached only when there are two
        // or more pages, and with a single page it gets null.
        rewardDetailResponse.media?.filterNotNull()?.toTypedArray()?.also {
            rewardViewPager.adapter = RewardPagerAdapter(requireActivity(), it)
            circlePageIndicator.setViewPager(if (it.size > 1) rewardViewPager else null)
        }

        rewardsTitle.text = rewardDetailResponse.title
        description.text = rewardDetailResponse.description

        pointsAccruedMessage.text = rewardDetailResponse.pointsAccruedMessage

        // For example, a date formatted as "March 5, 2020" shows as "Ends March 5, 2020". A null
        // format result sets the text to null.
        expiration.text = formatDate(rewardDetailResponse.expiration, "MMMM d, yyyy")?.let { "Ends $it" }

        // A barcode item shows the divider and then either a real barcode or the placeholder. With
        // no barcode item, the run block hides the divider, scan text and both barcode layouts.
        rewardDetailResponse.barcodeItem?.also { barcodeItem ->
            divider.visibility = View.VISIBLE

            // The scan label shows only for a non-blank description. Null, empty or
            // whitespace-only text hides it.
            barcodeItem.description.let {
                if (it == null || it.isBlank()) {
                    scan.visibility = View.GONE
                } else {
                    scan.text = barcodeItem.description
                    scan.visibility = View.VISIBLE
                }
            }

            // A null display flag counts as false and takes the placeholder path.
            if (barcodeItem.display == true) {
                val barcodeType = BarcodeType.fromValue(barcodeItem.type)
                val barcodeValue = barcodeItem.value

                // If the type is not known to BarcodeType.fromValue or the value is null, this
                // branch changes nothing and the barcode views keep their earlier visibility.
                if (barcodeType != null && barcodeValue != null) {
                    // The bitmap is made by a task. If drawing fails, the failure callback
                    // replaces the real barcode layout with the placeholder and an error message.
                    BarcodeBitmapTask(barcode, Color.BLACK, barcodeType, barcodeValue,
                        onFailure = {
                            noBarcodeMessage.text = getString(R.string.error_displaying_barcode)
                            showFakeBarcode()
                        })
                        .execute()

                    // The number and layout are shown right away, before the task finishes drawing
                    // the bitmap.
                    barcodeNumber.text = barcodeValue
                    barcodeLayout.visibility = View.VISIBLE
                    fakeBarcodeLayout.visibility = View.GONE
                }
            } else {
                // A missing availability message shows as empty text above the placeholder.
                noBarcodeMessage.text = barcodeItem.availabilityMessage ?: ""
                showFakeBarcode()
            }
        } ?: run {
            divider.visibility = View.GONE
            scan.visibility = View.GONE
            barcodeLayout.visibility = View.GONE
            fakeBarcodeLayout.visibility = View.GONE
        }

        recyclerView.setHasFixedSize(true)
        // The rows come in a fixed order: context actions, default actions, one row per non-null
        // link, then response actions. The nested lists are flattened into one list for the
        // adapter.
        recyclerView.adapter = RewardListAdapter(
            requireActivity(),
            ArrayList(mutableListOf(
                mutableListOf(buildContextActions(requireActivity(), rewardDetailResponse)),
                mutableListOf(buildDefaultActions(requireActivity(), rewardDetailResponse)),
                (rewardDetailResponse.links
                    ?.toList()
                    ?.filterNotNull() ?: listOf())
                    .map { buildLinkActions(requireActivity(), it) },
                mutableListOf(buildResponseActions(requireActivity(), rewardDetailResponse)))
                .flatten())
        )

        viewRewardButton.setOnClickListener {
            // A null rewardItems list counts as zero and shows the "no rewards" dialog instead of
            // opening the carousel.
            if (rewardDetailResponse.rewardItems?.size ?: 0 > 0) {
                val fragment = CatalogRewardFragment()

                // fragmentManager is null once the fragment is detached. Every call below then
                // uses ?. and does nothing.
                val fragmentManager = fragmentManager?.beginTransaction()

                // if transitions are available on this device, define some custom ones
                if (isLollipopOrLater()) {
                    // Custom transitions are tried only on Lollipop or later. If building them
                    // throws, the error is logged and the transaction falls back to a fade.
                    try {
                        fragment.setEnterTransition(TransitionSet()
                            .setDuration(resources.getInteger(android.R.integer.config_shortAnimTime).toLong())
                            .addTransition(Fade().addTarget(R.id.toolbar).addTarget(R.id.background))
                            .addTransition(Slide(Gravity.END).addTarget(R.id.catalog_pager)))

                        // On return the pager slides out toward the end edge while the other views
                        // fade. The pager is excluded from the fade so it only slides.
                        fragment.setReturnTransition(TransitionSet()
                            .setDuration(resources.getInteger(android.R.integer.config_shortAnimTime).toLong())
                            .addTransition(Slide(Gravity.END).apply {
                                addTarget(R.id.catalog_pager)
                                setMode(Visibility.MODE_OUT)
                            })
                            .addTransition(Fade().excludeTarget(R.id.catalog_pager, true)))
                    } catch (e: Throwable) {logException(e)
                        fragmentManager?.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    }
                } else {
                    fragmentManager?.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                }

                // The carousel is added over the drawer layout under the back stack name
                // "carousel". This is the entry subscribeToLocation pops on every new request.
                fragmentManager
                    ?.add(R.id.drawer_layout, fragment)
                    ?.addToBackStack("carousel")
                    ?.commit()
            } else {
                AlertDialog.Builder(requireActivity())
                    .setTitle(getString(R.string.no_rewards_available))
                    .setMessage(getString(R.string.please_check_again_later))
                    .setPositiveButton(getString(R.string.ok), null)
                    .show()
            }
        }

        // Main content stays hidden until the first successful result fills it.
        mainContent.visibility = View.VISIBLE
    }

    private fun showFakeBarcode() {
        BarcodeBitmapTask(fakeBarcodeImage, Color.parseColor("#0D000000"), BarcodeType.EAN13, "0000000000000",
            onFailure = null)
            .execute()
        barcodeLayout.visibility = View.GONE
        fakeBarcodeLayout.visibility = View.VISIBLE
    }
}
