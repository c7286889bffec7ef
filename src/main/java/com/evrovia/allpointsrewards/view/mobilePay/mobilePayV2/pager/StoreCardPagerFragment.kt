/*
 * Shows one store page in a pager: a title and address header, a map with a marker that the user
 * cannot move, and a list of the transaction types the store supports. newInstance puts the store
 * into the arguments, onCreate reads it back, and onViewCreated binds it. Choosing a type stores
 * it in transactionType. For PUMP on an enabled card, the pump button fades in, and the confirm
 * button stays disabled until the hosting activity's PageSelectionListener reports a pump number.
 * The confirm button passes the card, type and pump to the fragment tagged with the pick-store
 * action. listItems and pumpNumber are fields, so a rebuilt view restores the earlier choice.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.pager

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.FrameLayout

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.evrovia.allpointsrewards.CustomFontButton
import com.evrovia.allpointsrewards.CustomFontTextView
import com.evrovia.allpointsrewards.model.PayTransactionType
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.MobilePayActivity
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.animateTextColor
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.fadeIn
import com.evrovia.riiser.R

class StoreCardPagerFragment : Fragment() {

    /**
     * Stays null when the arguments lack "storeCard". In that case onViewCreated binds nothing.
     */
    private var storeCard: MerchantPage? = null
    /**
     * Assigned in onAttach. Any use before attach throws UninitializedPropertyAccessException.
     */
    private lateinit var selectedStoreCardCallback: CardActionListener
    private lateinit var selectPumpCallback: PageSelectionListener
    /**
     * The last type chosen. While it is null, the confirm button click does nothing.
     */
    private var transactionType: PayTransactionType? = null
    /**
     * Null until a pump is picked through requestPumpSelection. For PUMP, this value decides
     * whether the confirm button is enabled.
     */
    private var pumpNumber: Int? = null
    /**
     * Built once from the card's supported types, all unselected. It is then reused on later
     * onViewCreated calls to restore the selection.
     */
    private var listItems: List<Item>? = null

    companion object {

        /**
         * The "storeCard" key must match the key read in onCreate.
         */
        fun newInstance(store: MerchantPage): StoreCardPagerFragment {
            val fragment = StoreCardPagerFragment()
            val args = Bundle()
            args.putParcelable("storeCard", store)
            fragment.arguments = args
            return fragment
        }

        /**
         * Evaluated once, when the companion is first used, from the application instance's screen
         * density. Later density changes are not picked up.
         */
        private val latitudeOffset = run {
            val context = AllPointRewardsApplication.getInstance()
            val density = context.resources.displayMetrics.densityDpi
            // Screens up to 480 dpi (xxhdpi) get 0.0007; denser ones get 0.001.
            if (density in 0..480) 0.0007 else 0.001
        }
    }

    /**
     * The listener fragment is looked up by the tag from PICK_STORE_ACTION. If it is missing, the
     * cast of null fails too. Every failure is rethrown as ClassCastException.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        val fragmentManager = activity?.supportFragmentManager
        val targetFragment = fragmentManager?.findFragmentByTag(MobilePayActivity.Companion.IntentAction.PICK_STORE_ACTION.action)
        try {
            selectedStoreCardCallback = targetFragment as CardActionListener
        } catch (e: Exception) {
            throw ClassCastException("$targetFragment must implement SelectedStoreCardListener")
        }

        try {
            // The hosting activity must implement PageSelectionListener. It supplies the pump
            // picker used by requestPumpSelection.
            selectPumpCallback = activity as PageSelectionListener
        } catch (e: Exception) {
            throw ClassCastException("$activity must implement PickPumpListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        storeCard = arguments?.getParcelable("storeCard")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_mobile_pay_pager_store, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no context, nothing is bound and the view stays as inflated.
        val context = context ?: return
        storeCard?.let { card ->
            view.findViewById<CustomFontTextView>(R.id.title).text = card.title
            // The header is one formatted string built from the store name and its two address
            // lines.
            view.findViewById<CustomFontTextView>(R.id.header).text = context.getString(R.string.string_end_line_string_end_line_string, card.name, card.addressLine1, card.addressLine2)
            // Assumes the layout holds a SupportMapFragment under R.id.map. Otherwise this cast
            // throws.
            val mapFragment = childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
            mapFragment.getMapAsync(object : OnMapReadyCallback {
                override fun onMapReady(map: GoogleMap) {
                    val uiSettings = map.uiSettings
                    uiSettings.setZoomControlsEnabled(false)
                    // Zoom controls and all gestures are off, so the map only displays the store.
                    map.uiSettings.setAllGesturesEnabled(false)
                    map.setOnMapClickListener(object : GoogleMap.OnMapClickListener {
                        override fun onMapClick(latLng: LatLng) {
                        }
                    })
                    // offset the camera northwards so the store is shown below the map's center

                    val destinationLocation = CameraUpdateFactory.newLatLngZoom(LatLng(card.latitude + latitudeOffset, card.longitude), 15.0f)

                    // For a store at latitude 43.0 on a 480 dpi screen, the camera centers on
                    // 43.0007 at zoom 15. The marker, placed at the true 43.0, then sits below the
                    // center.
                    map.moveCamera(destinationLocation)
                    val destinationMarker = com.google.android.gms.maps.model.MarkerOptions().position(LatLng(card.latitude, card.longitude))
                    map.addMarker(destinationMarker)
                    // The holder's fadeIn runs only once the map reports it has loaded. The inner
                    // view here shadows the fragment view.
                    map.setOnMapLoadedCallback(object : GoogleMap.OnMapLoadedCallback {
                        override fun onMapLoaded() {
                            val view = view.findViewById<FrameLayout>(R.id.mapHolder)
                            view.fadeIn()
                        }
                    })
                }
            })

            // The holder's height is known only after layout. The schim is then set to a third of
            // it, so a 600 px holder gives a 200 px schim. The listener removes itself so this
            // runs once.
            view.findViewById<FrameLayout>(R.id.mapHolder).viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {

                override fun onGlobalLayout() {
                    val params = view.findViewById<View>(R.id.schim).layoutParams
                    val mapParent = view.findViewById<FrameLayout>(R.id.mapHolder)
                    params.height = mapParent.height/3
                    view.findViewById<View>(R.id.schim).requestLayout()
                    view.findViewById<FrameLayout>(R.id.mapHolder).viewTreeObserver.removeOnGlobalLayoutListener(this)
                }

            })

            val recyclerView = view.findViewById<RecyclerView>(R.id.transactionTypes)

            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            recyclerView.setHasFixedSize(true)

            // This handler is given to the adapter and is also called directly to restore a
            // selection. It always records the chosen type first.
            val onTypeSelected: (PayTransactionType) -> Unit = { selectedType ->
                transactionType = selectedType
                if (card.enabled && selectedType == PayTransactionType.PUMP) {
                    // Only the PUMP type on an enabled card shows the pump button.
                    val pumpButton = view.findViewById<CustomFontButton>(R.id.pumpSelection)
                    // The fade-in only starts when the button is hidden, so repeated PUMP
                    // selections do not restart it.
                    if (pumpButton.visibility == View.INVISIBLE) {

                        val fadeInAnimation = AlphaAnimation(0f, 1f)
                        fadeInAnimation.duration = resources.getInteger(R.integer.mobile_pay_short_animation).toLong()
                        fadeInAnimation.setAnimationListener(object : Animation.AnimationListener {
                            override fun onAnimationEnd(animation: Animation?) {
                            }

                            override fun onAnimationRepeat(animation: Animation?) {
                            }

                            // The button becomes visible when the animation starts, so the fade
                            // itself is seen.
                            override fun onAnimationStart(animation: Animation?) {
                                val pumpButton = view.findViewById<CustomFontButton>(R.id.pumpSelection)
                                pumpButton.visibility = View.VISIBLE
                            }
                        })
                        view.findViewById<CustomFontButton>(R.id.pumpSelection).startAnimation(fadeInAnimation)
                    }

                    // If a pump is already known, confirm is enabled at once. Otherwise confirm is
                    // disabled and the pump picker is opened.
                    if (pumpNumber != null) {
                        view.findViewById<CustomFontButton>(R.id.selected).isEnabled = true
                        view.findViewById<CustomFontButton>(R.id.selected).animateTextColor(R.color.toolbar, R.integer.mobile_pay_short_animation)
                    } else {
                        view.findViewById<CustomFontButton>(R.id.selected).isEnabled = false
                        view.findViewById<CustomFontButton>(R.id.selected).animateTextColor(R.color.black_37, R.integer.mobile_pay_short_animation)
                        requestPumpSelection()
                    }

                } else {
                    // Covers every other type, and PUMP on a disabled card. The pump button fades
                    // out if it is visible, and confirm is always enabled.
                    val pumpButton = view.findViewById<CustomFontButton>(R.id.pumpSelection)
                    if (pumpButton.visibility == View.VISIBLE) {
                        val fadeOutAnimation = AlphaAnimation(1f, 0f)
                        fadeOutAnimation.duration = resources.getInteger(R.integer.mobile_pay_short_animation).toLong()
                        fadeOutAnimation.setAnimationListener(object : Animation.AnimationListener {
                            // Visibility changes only at the end of the animation, so the fade-out
                            // is visible before the button hides.
                            override fun onAnimationEnd(animation: Animation?) {
                                val pumpButton = view.findViewById<CustomFontButton>(R.id.pumpSelection)
                                pumpButton.visibility = View.INVISIBLE
                            }

                            override fun onAnimationRepeat(animation: Animation?) {
                            }

                            override fun onAnimationStart(animation: Animation?) {
                            }
                        })
                        view.findViewById<CustomFontButton>(R.id.pumpSelection).startAnimation(fadeOutAnimation)
                    }
                    view.findViewById<CustomFontButton>(R.id.selected).isEnabled = true
                    view.findViewById<CustomFontButton>(R.id.selected).animateTextColor(R.color.toolbar, R.integer.mobile_pay_short_animation)
                }
            }

            // On a rebuilt view, the first item marked selected is reapplied through
            // onTypeSelected. On the first build, the list is created instead.
            val list = listItems
            if (list != null) {
                list.firstOrNull { it.isSelected }?.let { selected ->
                    onTypeSelected(selected.transactionType)
                }
            } else {
                // only do when list is not yet initialized
                listItems = card.supportedTransactionTypes.map { Item(it, false) }
            }

            // Both branches above leave listItems non-null here.
            recyclerView.adapter = TransactionTypeAdapter(listItems!!, onTypeSelected)

            // Lets the user reopen the pump picker to change the pump.
            view.findViewById<CustomFontButton>(R.id.pumpSelection).setOnClickListener {
                requestPumpSelection()
            }


            // The pump number may be null when the chosen type is not PUMP.
            view.findViewById<CustomFontButton>(R.id.selected).setOnClickListener {

                transactionType?.let {
                    selectedStoreCardCallback.onCardAction(card, it, pumpNumber)
                }

            }

            // Restores the pump label when the view is rebuilt after a pump was picked earlier.
            pumpNumber?.let {
                view.findViewById<CustomFontButton>(R.id.pumpSelection).text = getString(R.string.pump_no_value, it)
            }

        }

    }

    @SuppressLint("SetTextI18n")
    private fun requestPumpSelection() {
        selectPumpCallback.setOnPageChangeListener { number ->
            pumpNumber = number
            view!!.findViewById<CustomFontButton>(R.id.pumpSelection).text = "" + getString(R.string.pump_number) + number
            view!!.findViewById<CustomFontButton>(R.id.selected).isEnabled = true
            view!!.findViewById<CustomFontButton>(R.id.selected).animateTextColor(R.color.toolbar, R.integer.mobile_pay_short_animation)
        }
        selectPumpCallback.setCurrentPage(pumpNumber)
    }

    /**
     * Only calls super. The selection fields survive and are reused by the next onViewCreated.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
