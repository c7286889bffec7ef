/*
 * Shows the master categories as a pull-to-refresh list and opens PlacesScreen for a tapped
 * category. When the fragment starts, it asks the host activity's location requester for a
 * location, fetches master categories with that location (or without one), and fills the recycler
 * view. onStart creates the single subscription held in onStartDisposable, onStop disposes it, and
 * a pull-to-refresh replaces it. OniServiceErrorMessage failures show their message in place of
 * the list. Every other failure goes to the activity's combined error handler.
 */
package com.evrovia.allpointsrewards.view.fragment

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.evrovia.allpointsrewards.core.location.ActivityLocationSource
import com.evrovia.allpointsrewards.core.location.getLocation
import com.evrovia.allpointsrewards.functional.option.getOrNull
import com.evrovia.allpointsrewards.model.PlacesService
import com.evrovia.allpointsrewards.view.adapter.SimpleCategoryAdapter
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.PlacesScreen
import com.evrovia.allpointsrewards.view.observableUtil.OniServiceErrorMessage
import com.evrovia.allpointsrewards.view.observableUtil.createCombinedErrorHandler
import com.evrovia.allpointsrewards.view.observableUtil.maybeWithCallbacks
import com.evrovia.riiser.R
import io.reactivex.disposables.Disposable
import java.io.Serializable

/**
 * A fragment that shows categories.
 */
class PlacesCategoryFragment : Fragment() {
    /**
     * Assigned in onStart and read by onStop and the refresh listener, so both rely on onStart
     * having run first; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var onStartDisposable: Disposable

    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var errorTextView: TextView
    private lateinit var placesService: PlacesService

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.placescategory_screen, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout)
        recyclerView = view.findViewById(R.id.recycler_view)
        errorTextView = view.findViewById(R.id.error_text_view)


        // Must be set here because onViewCreated runs before onStart, and
        // createCategoriesSubscription reads placesService.
        placesService = AllPointRewardsApplication.getInstance()
                .apiClient
                .retrofit
                .create(PlacesService::class.java)

        swipeRefreshLayout.setOnRefreshListener {
            // Disposes the running request before starting a new one, so only one subscription at
            // a time updates the views.
            onStartDisposable.dispose()
            onStartDisposable = createCategoriesSubscription()
        }

        context?.let { ctx ->
            swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(ctx, R.color.toolbar))
        }
    }

    override fun onStart() {
        super.onStart()

        onStartDisposable = createCategoriesSubscription()
    }

    override fun onStop() {
        super.onStop()
        onStartDisposable.dispose()
    }

    private fun createCategoriesSubscription(): Disposable {
        // Throws IllegalStateException if the fragment is not attached to an activity.
        val activity = requireActivity()

        // The host activity must implement ActivityLocationSource, or this cast throws
        // ClassCastException. When the location option is empty, getOrNull yields null and the
        // request is sent with null latitude and longitude.
        return (activity as ActivityLocationSource).requester
                .getLocationResult()
                .flatMap { option ->
                    MasterCategoriesRequests
                            .fetchMasterCategories(activity, placesService, option.getOrNull())
                            .toMaybe()
                }
                .compose(maybeWithCallbacks(
                        { swipeRefreshLayout.isRefreshing = true },
                        { swipeRefreshLayout.isRefreshing = false }))
                .subscribe({ masterCategories ->
                    val categories = masterCategories.masterCategory?.toList() ?: emptyList()
                    // A null masterCategory becomes an empty list, so the adapter shows no rows
                    // instead of failing.
                    val adapter = SimpleCategoryAdapter(context, R.layout.alllist_row_item, categories)

                    // The position indexes the same categories list given to the adapter, so row
                    // and category match.
                    adapter.setOnItemClickListener { _, position ->

                        val categorie = categories[position]
                        val intent1: Intent

                        if (categorie.categoryName.equals("Places Nearby", true)) {
                            intent1 = Intent(context, PlacesScreen::class.java)
                                    .putExtra("subcategoryId", categorie.categoryId)
                                    .putExtra("SearchKeyWord", categorie.categoryName)
                                    .putExtra("masterCategory", ArrayList(categories) as Serializable)
                                    .putExtra("subCategory", "false")


                        } else {

                            intent1 = Intent(context, PlacesScreen::class.java)
                                    .putExtra("subcategoryId", categorie.categoryId)
                                    .putExtra("SearchKeyWord", categorie.categoryName)
                                    .putExtra("masterCategory", ArrayList(categories) as Serializable)
                                    .putExtra("subCategory", "false")


                        }
                        startActivity(intent1)

                    }

                    // Saves the scroll state from the current layout manager before the adapter is
                    // replaced.
                    val layoutManager = recyclerView.layoutManager
                    val state = layoutManager?.onSaveInstanceState()

                    recyclerView.adapter = adapter

                    // restore the position because setting the adapter could reset it to zero
                    layoutManager?.onRestoreInstanceState(state)

                    // A successful load reverses the error layout set by an earlier failure,
                    // hiding the message and showing the list again.
                    errorTextView.visibility = View.GONE
                    recyclerView.visibility = View.VISIBLE
                }, { throwable ->
                    if (throwable is OniServiceErrorMessage) {
                        // A service error replaces the list with the server's message, leaving the
                        // layout to the next successful load to restore.
                        errorTextView.text = throwable.message
                        errorTextView.visibility = View.VISIBLE
                        recyclerView.visibility = View.GONE
                    }

                    // The handler is built for every error, but it is invoked only for errors that
                    // are not OniServiceErrorMessage.
                    val showErrorDialog = activity.createCombinedErrorHandler(finishBlock = {})
                    // service errors are shown in the error view instead of a dialog
                    if (throwable !is OniServiceErrorMessage) {
                        showErrorDialog(throwable)
                    }
                })
    }
}
