/*
 * Turns a Parcelable array of stores from the arguments into MerchantPage cards for a pager, then
 * maps a card action back to its Store and hands it to the host activity. The host must implement
 * both PickStoreListener and PageSelectionListener, which onAttach checks before any other
 * callback runs.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.evrovia.allpointsrewards.model.PayTransactionType
import com.evrovia.allpointsrewards.model.Pos
import com.evrovia.allpointsrewards.model.Store
import com.evrovia.allpointsrewards.model.getPosName
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.pager.CardActionListener
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.pager.setupCardPager
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.pager.MerchantPage
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.pager.PageSelectionListener
import com.evrovia.riiser.R
import kotlinx.android.synthetic.main.fragment_mobile_pay_pick_store.*

/**
 * Shows stores to pick from in a ViewPager and returns the picked store, transaction type and pump number to the host activity.
 */
class PickStoreFragment : Fragment(), CardActionListener {

  private lateinit var pickStoreCallback: PickStoreListener
  private lateinit var selectPumpCallback: PageSelectionListener

  private var stores: List<Store>? = null

  // Throws at attach time if the host lacks either interface, so the lateinit callbacks are set
  // before onCardAction or onDestroy use them.
  override fun onAttach(context: Context) {
    super.onAttach(context)
    pickStoreCallback = (activity as? PickStoreListener)
      ?: throw ClassCastException("$activity must implement PickStoreListener")
    selectPumpCallback = (activity as? PageSelectionListener)
      ?: throw ClassCastException("$activity must implement PickPumpListener")
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Entries that are not Store are dropped; with no arguments or no "stores" key, stores stays
    // null and the pager gets an empty list.
    stores = arguments?.getParcelableArray("stores")?.mapNotNull { it as? Store }
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
    inflater.inflate(R.layout.fragment_mobile_pay_pick_store, container, false)

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // Cards are enabled only when the store's POS is COMMANDER; addressLine2 joins city, state and
    // zip, so Dayton, OH and 45402 give "Dayton, OH 45402".
    val storeCards = stores?.map { store ->
      MerchantPage(
        title = getString(R.string.confirm_location),
        id = store.storeID,
        name =  store.storeName,
        addressLine1 = store.street,
        addressLine2 = "${store.city}, ${store.state} ${store.zip}",
        latitude = store.latitude,
        longitude = store.longitude,
        enabled = store.getPosName() == Pos.COMMANDER,
        supportedTransactionTypes = store.supportedTransactionTypes
      )
    } ?: emptyList()

    setupCardPager(pager, childFragmentManager, storeCards)
  }

  // Finds the store by the card's id; if ids repeat the first match wins, and an unknown id is
  // ignored without calling the host.
  override fun onCardAction(storeCard: MerchantPage, type: PayTransactionType, pumpNumber: Int?) {
    stores?.firstOrNull { it.storeID == storeCard.id }?.let { store ->
      pickStoreCallback.onStorePicked(store, type, pumpNumber)
    }
  }

  override fun onDestroy() {
    // Gives the pump callback an empty listener once destroyed, so page changes no longer reach
    // this fragment.
    selectPumpCallback.setOnPageChangeListener { }
    super.onDestroy()
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }

  companion object {
    /**
     * The bundle must hold the stores as a Parcelable array under "stores", the key onCreate
     * reads.
     */
    fun newInstance(bundle: Bundle) = PickStoreFragment().apply {
      arguments = bundle
    }
  }
}
