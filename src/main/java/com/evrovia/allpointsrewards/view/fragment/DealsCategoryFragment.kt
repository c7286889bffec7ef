/*
 * Shows deal categories for the user's current location in a swipe-to-refresh list and opens a
 * deals screen for a tapped category. Each load asks the host activity's location requester for a
 * location, fetches categories for it with the service built in onViewCreated, and routes the
 * result to a handler that swaps in a new adapter or to one that shows the error. A load is
 * subscribed in onStart and again on each swipe refresh, and disposed in onStop, with
 * onStartDisposable holding the live one. The host activity must implement ActivityLocationSource.
 */
package com.evrovia.allpointsrewards.view.fragment

import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.evrovia.allpointsrewards.core.location.ActivityLocationSource
import com.evrovia.allpointsrewards.core.location.getLocation
import com.evrovia.allpointsrewards.functional.option.None
import com.evrovia.allpointsrewards.functional.option.Option
import com.evrovia.allpointsrewards.functional.option.Some
import com.evrovia.allpointsrewards.functional.option.getOrNull
import com.evrovia.allpointsrewards.model.DealsService
import com.evrovia.allpointsrewards.model.MasterCategoriesResponse
import com.evrovia.allpointsrewards.view.adapter.CategoryAdapter
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.DealsScreen
import com.evrovia.allpointsrewards.view.listener.OnItemClickListener
import com.evrovia.allpointsrewards.view.observableUtil.OniServiceErrorMessage
import com.evrovia.allpointsrewards.view.observableUtil.maybeWithCallbacks
import com.evrovia.allpointsrewards.view.observableUtil.createCombinedErrorHandler
import com.evrovia.riiser.R
import io.reactivex.Maybe
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function

class DealsCategoryFragment : Fragment() {

    private lateinit var dealsService: DealsService

    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var errorTextView: TextView

    /**
     * Holds the running load. It is first assigned in onStart, so onStop and the refresh listener
     * rely on onStart having run; lateinit throws if it is read before then.
     */
    private lateinit var onStartDisposable: Disposable

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view: View = inflater.inflate(R.layout.deals_category_fragment, container, false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout)
        recyclerView = view.findViewById(R.id.recycler_view)
        errorTextView = view.findViewById(R.id.error_text_view)

        // Built here, before onStart subscribes, because LocationCategoriesLoader reads this field
        // from the fragment when a location arrives.
        dealsService = AllPointRewardsApplication.getInstance().apiClient.retrofit.create(DealsService::class.java)

        swipeRefreshLayout.setOnRefreshListener {
            // Disposing the old load first keeps two loads from both setting the refresh indicator
            // and the list.
            onStartDisposable.dispose()
            onStartDisposable = createCategoriesSubscription()
        }

        context?.let { context ->
            swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(context, R.color.toolbar))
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

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun createCategoriesSubscription(): Disposable {
        // requireActivity throws if the fragment is detached, and the cast below throws if the
        // host is not an ActivityLocationSource.
        val activity = requireActivity()
        // The two callbacks passed to maybeWithCallbacks turn the refresh indicator on and off.
        return (activity as ActivityLocationSource).requester.getLocation()
                .flatMap(LocationCategoriesLoader(activity, this))
                .compose(maybeWithCallbacks({ true.run { swipeRefreshLayout.isRefreshing = this } }, { false.run { swipeRefreshLayout.isRefreshing = this } }))
                .subscribe(CategoriesLoadedHandler(activity, this), CategoriesErrorHandler(activity, this))
    }

    /**
     * Runs as the flatMap step: it calls fetchMasterCategories with the activity as receiver and
     * converts its Single into a Maybe for the chain.
     */
    private class LocationCategoriesLoader(private val activity: FragmentActivity, private val fragment: DealsCategoryFragment) : Function<Location, Maybe<MasterCategoriesResponse>> {

        override fun apply(location: Location): Maybe<MasterCategoriesResponse> {
            return activity.run {
                fetchMasterCategories(fragment.dealsService, location).toMaybe()
            }
        }
    }

    private class CategoriesLoadedHandler(private val activity: FragmentActivity, private val fragment: DealsCategoryFragment) : Consumer<MasterCategoriesResponse> {

        override fun accept(response: MasterCategoriesResponse) {
            showCategories(response)
        }

        private fun showCategories(response: MasterCategoriesResponse) {

            // A null masterCategory becomes an empty list, so the adapter shows no rows.
            val categories = response.masterCategory?.toList().orEmpty()

            val categoryAdapter = CategoryAdapter(fragment.context, R.layout.alllist_row_item, categories)

            categoryAdapter.setOnItemClickListener(object : OnItemClickListener {

                override fun onItemClick(view: View, position: Int) {
                    // Indexes the same list the adapter was built from, so a position always
                    // refers to the row that was tapped.
                    categories[position].let {
                        val intent = Intent(fragment.requireContext(), DealsScreen::class.java)
                            .putExtra("categoryId", it.categoryId)
                            .putExtra("screenMode", 0)
                        // The name is sent only when subCategory is false or null. For example,
                        // subCategory = true sends only categoryId and screenMode 0.
                        if (it.subCategory != true) {
                            intent.putExtra("categoryName", it.categoryName)
                        }
                        activity.startActivity(intent)
                    }
                }
            })

            // Keep the scroll position across the adapter swap.
            fragment.recyclerView.run {
                // Saving and restoring around the assignment keeps the scroll offset. The !!
                // throws if the RecyclerView has no layout manager.
                val state = layoutManager!!.onSaveInstanceState()
                adapter = categoryAdapter
                layoutManager!!.onRestoreInstanceState(state)
            }
            // Hides any message left by an earlier failed load.
            fragment.errorTextView.visibility = View.GONE
            fragment.recyclerView.visibility = View.VISIBLE
        }
    }

    private class CategoriesErrorHandler(private val activity: FragmentActivity, private val fragment: DealsCategoryFragment) : Consumer<Throwable> {

        override fun accept(e: Throwable) {
            showError(e)
        }

        private fun showError(e: Throwable) {
            // Service errors are shown inline; any other error goes to the message dialog.
            val unhandled: Option<Throwable> = Some(e).getOrNull()?.let {
                when (it) {
                    is OniServiceErrorMessage -> {
                        fragment.errorTextView.run {
                            text = it.message
                            visibility = View.VISIBLE
                        }

                        fragment.recyclerView.visibility = View.GONE
                        None
                    }
                    else -> Some(it)
                }
            } ?: None
            // An empty finishBlock means the dialog's finish step does nothing.
            val showDialog = activity.createCombinedErrorHandler(finishBlock = {})
            // The dialog runs only when the error was not already shown inline.
            unhandled.getOrNull()?.let(showDialog) ?: None
        }
    }

}
