/*
 * Drives a RecyclerView of pay cards: a store-location card, a payment card, a pump-number input
 * and a continue button, with the card type taken from each list item's class. The location card
 * has three states, chosen by whether its store list is empty and whether a lookup has already
 * been started for that position: loading, error prompt, or a selected store drawn on a
 * non-interactive map. A lookup gets the device location, searches nearby stores, saves them and
 * fills the item's list on the main thread before rebinding. Each change to the items goes through
 * refreshItem, which also recomputes whether every continue button should be enabled. The continue
 * button gathers the first location, card and pump values and hands them to PumpTransactions.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pay

import android.content.Context
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.evrovia.allpointsrewards.core.util.AppPreferences
import com.evrovia.allpointsrewards.core.config.getStoreRadius
import com.evrovia.allpointsrewards.core.config.getZiplineMerchantId
import com.evrovia.allpointsrewards.core.config2.DefaultRadiusResolver
import com.evrovia.allpointsrewards.core.location.ActivityLocationSource
import com.evrovia.allpointsrewards.core.location.LocationUnavailableException
import com.evrovia.allpointsrewards.model.FindStores
import com.evrovia.allpointsrewards.model.ZiplineService
import com.evrovia.allpointsrewards.model.saveZiplineStores
import com.evrovia.allpointsrewards.view.localizeDistanceUnits
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pay.selectLocation.SelectLocationActivity
import com.evrovia.allpointsrewards.view.observableUtil.withConnectivity
import com.evrovia.allpointsrewards.view.observableUtil.wrapSingleWithCallbacks
import com.evrovia.riiser.R

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiConsumer
import io.reactivex.schedulers.Schedulers

/**
 * The adapter changes the items in payCards in place (locations, index, value, enabled); the list
 * itself is never replaced, so positions stay stable for the locationRequested map.
 */
class PayCardAdapter(val activity: AppCompatActivity, val title: String, private val featureName: String, val location: PayActivity.Companion.Location, private val ziplineService: ZiplineService, private val payCards: List<PayCard>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Error texts shared by every location card; the latest failed lookup sets them and
     * showLocationPrompt shows them.
     */
    private var errorMessage: String = ""
    private var errorSubMessage: String? = null
    // Positions whose location lookup has already been started
    private val  locationRequested: HashMap<Int, Boolean> = HashMap()

    /**
     * View-type codes returned by getItemViewType and used by both onCreateViewHolder and
     * onBindViewHolder.
     */
    companion object {
         const val ITEM_LOCATION: Int = 0
         const val ITEM_PAYMENT_CARD: Int = 1
         const val ITEM_PUMP: Int = 2
         const val ITEM_CONTINUE: Int = 3
    }

    class LocationViewHolder constructor(v: View) : RecyclerView.ViewHolder(v) {
        val loadingView: View = v.findViewById(R.id.locationLoading)
        val errorView: View = v.findViewById(R.id.locationError)
        val errorMessage: TextView = v.findViewById(R.id.locationErrorMessage)
        val errorSubMessage: TextView = v.findViewById(R.id.locationErrorSubMessage)
        val selectionView: View = v.findViewById(R.id.locationSelection)
        val storeName: TextView = v.findViewById(R.id.text)
        val mapView: MapView = v.findViewById(R.id.map)
        val editContainer: FrameLayout = v.findViewById(R.id.edit)
        val editText: TextView = v.findViewById(R.id.editText)
    }
    class PaymentViewHolder constructor(v: View) : RecyclerView.ViewHolder(v) {
        val cardImage: ImageView = v.findViewById(R.id.cardImage)
        val cardText: TextView = v.findViewById(R.id.text)
    }
    class PumpViewHolder constructor(v: View) : RecyclerView.ViewHolder(v) {
        val pumpNumberInput: EditText = v.findViewById(R.id.pump_number)

    }
    class ContinueViewHolder constructor(v: View) : RecyclerView.ViewHolder(v) {
        val continueButton: Button = v.findViewById(R.id.action_continue)
    }
    /**
     * Any view type other than the four constants, such as the -1 that getItemViewType gives for
     * an unknown item, reaches the else branch, which throws.
     */
    override fun  onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            ITEM_LOCATION -> {
                    LocationViewHolder(LayoutInflater
                         .from(parent.context)
                         .inflate(R.layout.pay_location_item, parent, false))

            }
            ITEM_PAYMENT_CARD -> {
                PaymentViewHolder(
                    LayoutInflater
                        .from(parent.context)
                        .inflate(R.layout.payment_item, parent, false))
            }
            ITEM_PUMP -> {
                PumpViewHolder(
                    LayoutInflater
                        .from(parent.context)
                        .inflate(R.layout.pump_item, parent, false))

            }
            ITEM_CONTINUE -> {
                ContinueViewHolder(
                    LayoutInflater
                        .from(parent.context)
                        .inflate(R.layout.continue_item, parent, false))

            }
            else -> null!!
        }
    }

    /**
     * The casts hold because getItemViewType derives the holder type from the same payCards item
     * at this position.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = payCards[position]
        when (holder.itemViewType) {
            ITEM_LOCATION -> {
                holder as LocationViewHolder
                item as LocationListItem
                bindLocationCard(holder, item, position)

            }
            ITEM_PAYMENT_CARD -> {
                holder as PaymentViewHolder
                item as PayCard2
                bindPaymentCard(holder, item)
            }
            ITEM_PUMP -> {
                holder as PumpViewHolder
                item as Quantity
                bindPumpCard(holder, item)

            }
            ITEM_CONTINUE -> {
                holder as ContinueViewHolder
                item as ToggleItem
                bindContinueCard(holder, item)

            }
        }
    }

    private fun  bindLocationCard(holder: LocationViewHolder, item: LocationListItem, position: Int) {
        // A position seen for the first time is stored as not requested, so its first bind starts
        // a lookup.
        val requested = locationRequested.getOrPut(position) {false}
        if(item.locations.isEmpty() && !requested) {
            // The rebind after a lookup still has an empty list, but requested is now true, so it
            // falls through to the prompt instead of looping back into another lookup.
            showLocationLoading(holder, item, position)
        } else if(item.locations.isEmpty() && requested) {
            showLocationPrompt(holder, position)
        } else {
            showLocationSelection(holder, item, position)
        }
    }

     /**
      * Marks the position as requested before subscribing, so rebinding while the request runs
      * does not start a second one.
      */
     private fun showLocationLoading(holder: LocationViewHolder, item: LocationListItem, position: Int) {
        locationRequested[position] = true
        holder.errorView.visibility = View.GONE
        holder.errorMessage.visibility = View.GONE
        holder.errorSubMessage.visibility = View.GONE
        holder.selectionView.visibility = View.INVISIBLE

        // Starts from a fresh empty list, so the success handler appends to nothing left over from
        // earlier results.
        item.locations = ArrayList()

        (activity as ActivityLocationSource).requester.getLocation(accuracy = 60f, timeoutInSeconds = 10L)
            .flatMapSingle({ location ->
            val radiusBuffer = DefaultRadiusResolver.radiusForAccuracy(location.accuracy)
            // The search radius is the configured store radius plus a buffer derived from the
            // fix's accuracy; for example, a radius of 5 and a buffer of 2 searches 7 around the
            // reported latitude and longitude.
            activity
                .withConnectivity(ziplineService.findStores(FindStores(activity.getZiplineMerchantId(), activity.getStoreRadius() + radiusBuffer, location.latitude, location.longitude)))
                .map { Pair(it, location) }
        })
            .observeOn(Schedulers.computation())
            .doOnEvent(BiConsumer {pair, error ->
                pair?.first?.Stores?.let { it1 ->
                    it1.saveZiplineStores()
                }
             })
            .observeOn(AndroidSchedulers.mainThread())
            .compose(wrapSingleWithCallbacks({holder.loadingView.visibility = View.VISIBLE}, {holder.loadingView.visibility = View.GONE}))
            .subscribe ({pair ->
                val response = pair.first
                val location = pair.second
                // A null or empty store list is handled as a failure with its own messages,
                // formatted with the screen title and feature name.
                if (response.Stores != null && response.Stores.isNotEmpty()) {
                    item.locations.addAll(response.Stores.map { StoreLocation(it.storeName, "${it.street}\n${it.city}, ${it.state} ${it.zip}", "${it.distanceMiles.toString()} mi".localizeDistanceUnits(activity), it.latitude, it.longitude, it.storeID, it.storeCode, location)})
                    // Keeps a previously chosen index in range when the new list is shorter; for
                    // example, index 3 with 2 stores becomes 0.
                    if (item.index >= item.locations.size) item.index = 0
                } else {
                    item.locations.clear()
                    errorMessage = activity.getString(R.string.no_location_error, title)
                    errorSubMessage = activity.getString(R.string.no_location_sub_error, featureName)
                }
                // Rebinds this card: a filled list shows the selection, and an empty one shows the
                // prompt because requested is already true.
                refreshItem(position)
                },
                { error  ->
                    item.locations.clear()
                    // A failed location fix and a failed store search get different messages;
                    // neither has a sub-message.
                    if (error is LocationUnavailableException) {
                        errorMessage = activity.getString(R.string.unable_to_get_your_location)
                    } else {
                        errorMessage = activity.getString(R.string.zipline_error)
                    }
                    errorSubMessage = null
                    refreshItem(position)

                })
    }

     private fun showLocationPrompt(holder: LocationViewHolder, position: Int) {
        holder.errorView.visibility = View.VISIBLE
        holder.errorMessage.visibility = View.VISIBLE
        holder.errorMessage.text = errorMessage
        // The sub-message is hidden when it is null or blank, as it is after any error in the
        // subscriber's error handler.
        holder.errorSubMessage.visibility = if (errorSubMessage.isNullOrBlank()) View.GONE else View.VISIBLE
        holder.errorSubMessage.text = errorSubMessage
        holder.selectionView.visibility = View.INVISIBLE
        // Tapping the error resets the position to not requested and rebinds, which starts a fresh
        // lookup.
        holder.errorView.setOnClickListener {
            locationRequested[position] = false
            refreshItem(position)
        }
    }

     private fun showLocationSelection(holder: LocationViewHolder, item: LocationListItem, position: Int) {
        holder.errorView.visibility = View.GONE
        holder.errorMessage.visibility = View.GONE
        holder.errorSubMessage.visibility = View.GONE
        holder.selectionView.visibility = View.VISIBLE
        // index must be a valid index into locations. This branch is reached only when the
        // list is not empty.
        bindSelectedStore(holder, item.locations[item.index])
        // The edit control appears only when there is more than one store to choose from.
        val visibility = if(item.locations.size > 1) View.VISIBLE else View.INVISIBLE
        holder.editContainer.visibility = visibility
        holder.editText.visibility = visibility
        holder.editContainer.setOnClickListener {
            // The chosen index comes back to the activity with this adapter position, which
            // setPumpNumber can then use to update the matching card.
            SelectLocationActivity.start(activity, item.locations, item.index, position, 0)
        }
    }

    private fun  bindSelectedStore(holder: LocationViewHolder, item: StoreLocation) {

        holder.storeName.text = activity.getString(R.string.string_end_line_string, item.placeName, item.placeAddress)
        val storeLatLng = LatLng(item.latitude , item.longitude)
        // The MapView is created and asked for a map on every bind of this holder; the callback
        // then reads the store passed to this call.
        holder.mapView.onCreate(null)
        holder.mapView.getMapAsync(OnMapReadyCallback { googleMap ->
            googleMap.uiSettings.setZoomControlsEnabled(false)
            googleMap.uiSettings.setAllGesturesEnabled(false)
            // Gestures and zoom controls are off and map clicks do nothing, so the map only
            // displays the store.
            googleMap.setOnMapClickListener { latlng -> }
            // Center the camera slightly north of the store marker
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(item.latitude + 0.001, item.longitude), 15f))
            // The marker sits at the store's exact coordinates, while the camera is centered 0.001
            // degrees of latitude further north.
            googleMap.addMarker(MarkerOptions().position(storeLatLng))
        })
    }
    private fun  bindPaymentCard(holder: PaymentViewHolder, item: PayCard2) {
        holder.cardImage.setImageResource(item.cardId)
        holder.cardText.setText(item.cardName)
    }

    private fun  bindPumpCard(holder: PumpViewHolder, item: Quantity) {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Returning false lets the default handling of the editor action still run after the
        // keyboard is hidden.
        holder.pumpNumberInput.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                v.clearFocus()
                imm.hideSoftInputFromWindow(v.windowToken, 0)
            }
            return@setOnEditorActionListener false
        }
        holder.pumpNumberInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // Blank input counts as pump 0. Any other text that is not a whole number within
                // Int range also counts as pump 0.
                item.value = if(s.toString().isNullOrBlank()) {0} else {s.toString().toIntOrNull() ?: 0}
                // A changed pump value can change whether the cards are valid, so the continue
                // buttons are recomputed.
                updateContinueButtons()
            }
        })
    }
    private fun  bindContinueCard(holder: ContinueViewHolder, item: ToggleItem) {
        holder.continueButton.isEnabled = item.enabled
        holder.continueButton.setOnClickListener {
            // Only the first item of each type is used; if any is missing, its values are passed
            // on as null.
            val location = payCards.firstOrNull { cardItem -> cardItem is LocationListItem } as? LocationListItem
            // The precondition is that the location card's index is valid for a non-empty
            // locations list.
            val selectedLocation = location?.locations?.get(location.index)
            val cardName = (payCards.firstOrNull { cardItem -> cardItem is PayCard2 } as? PayCard2)?.cardName
            val pumpNumber = (payCards.firstOrNull { cardItem -> cardItem is Quantity } as? Quantity)?.value
            // The store ID, store code, coordinates and the accuracy of the fix used for the
            // search all come from the selected store; the email comes from app preferences.
            PumpTransactions.pumpTransactionAdapter.show(activity, location = this.location, cardName = cardName, pumpNumber = pumpNumber, storeId = selectedLocation?.storeId, storeCode = selectedLocation?.storeCode, lat = selectedLocation?.latitude, lng = selectedLocation?.longitude, emailid = AppPreferences.getMobilePayEmailId(activity), accuracy = selectedLocation?.userLocation?.accuracy)
        }
    }

    /**
     * Every ToggleItem gets the same value from payCards.allValid(), and an item is rebound only
     * when its state actually flips.
     */
    private fun updateContinueButtons() {
        payCards.forEachIndexed{ i, item ->
            if(item is ToggleItem) {
                val wasEnabled = item.enabled
                item.enabled = payCards.allValid()
                if(wasEnabled != item.enabled) {
                    // This can reach updateContinueButtons again through refreshItem, but by then
                    // item.enabled already holds the new value, so the second pass finds no change
                    // and stops.
                    refreshItem(i)
                }
            }
        }
    }

    fun clearLocations() {
        // Resetting both the requested flag and the list sends each location card back to the
        // loading state on its rebind, which fetches stores again.
        payCards.forEachIndexed { index, payCard ->
            if(payCard is LocationListItem) {
                locationRequested[index] = false
                payCard.locations.clear()
                refreshItem(index)
            }
        }
    }
    /**
     * Recomputes the continue buttons before notifying this position, so a single refresh updates
     * validity as well as the row.
     */
    private fun  refreshItem(i: Int) {
        try {
            updateContinueButtons()
            notifyItemChanged(i)
        } catch (e: Throwable) {
            e.printStackTrace()
        }

    }

    override fun getItemCount(): Int {
        return payCards.size
    }

    override fun getItemViewType(position: Int): Int {
        // The item's class alone decides the card type; any other class maps to -1.
        return when(payCards[position]) {
            is LocationListItem -> ITEM_LOCATION
            is PayCard2 -> ITEM_PAYMENT_CARD
            is Quantity -> ITEM_PUMP
            is ToggleItem -> ITEM_CONTINUE
            else -> -1
        }
    }

    /**
     * The value is stored as index of the location card at this position. Positions holding
     * other card types are left unchanged.
     */
    fun  setPumpNumber(pumpNumber: Int, position: Int) {
        // The value must be a valid index into that card's locations, because
        // showLocationSelection reads locations[index] when the row is rebound.
        val locationItem = payCards[position] as? LocationListItem
        locationItem?.index = pumpNumber
        // The position is notified even when it is not a location card.
        notifyItemChanged(position)
    }
}
