/*
 * Turns each edit of the search field into a trimmed query, then debounces it, drops repeats and
 * switches to a predictions request, so only the latest query's answer reaches the list. Each
 * answer replaces the list's adapter with one row per prediction that has both a description and a
 * reference. A row click returns those two values as extras and finishes the activity. Requests
 * run on the io scheduler and the list is rebuilt on the main thread. All subscriptions sit in one
 * composite that is disposed in onDestroy.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import com.evrovia.allpointsrewards.model.PlaceAutocompleteService
import com.evrovia.allpointsrewards.view.RowAdapter
import com.evrovia.riiser.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

/**
 * Suggests locations for the typed text; a tapped one is returned with the extras "title" and
 * "reference" (the location's reference id).
 */
class PlacesSearchActivity : AppCompatActivity() {

    /**
     * Holds the query pipeline and every row click subscription. Row subscriptions are added each
     * time the list is rebuilt and are released only when the whole composite is disposed in
     * onDestroy.
     */
    private val disposables = CompositeDisposable()
    /**
     * Fed by the text watcher below and read by the debounced pipeline; a PublishSubject replays
     * nothing to later subscribers.
     */
    private val queries = PublishSubject.create<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.places_search_activity)
        ToolbarMixin(this).setupToolbar { setDisplayHomeAsUpEnabled(true); setDisplayShowTitleEnabled(false) }
        val list = findViewById<RecyclerView>(R.id.recycler_view)
        list.layoutManager = LinearLayoutManager(this)
        findViewById<PlaceSearchEditText>(R.id.search_edit_text).apply {
            // Whenever the field invokes this callback, the screen closes without setting a
            // result.
            onKeyPreIme = { finish() }
            addTextChangedListener(object : TextWatcher {
                // Trimming makes "cafe" and "cafe " the same query, so distinctUntilChanged below
                // skips the second one.
                override fun afterTextChanged(s: Editable) = queries.onNext(s.toString().trim())
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            })
        }
        val service = AllPointRewardsApplication.getInstance().apiClient.retrofit.create(PlaceAutocompleteService::class.java)
        val icon = ContextCompat.getDrawable(this, R.drawable.ic_place_black_24dp)!!
        // Example: typing "ab" and then "abc" within 300 ms sends only "abc". switchMapSingle
        // disposes any request still running for an older query, so a slow earlier answer can't
        // overwrite a newer one. An empty query yields an empty list without a request, and a
        // failed request also yields an empty list, so errors never end the stream.
        disposables.add(queries.debounce(300, TimeUnit.MILLISECONDS)
                .distinctUntilChanged()
                .switchMapSingle { input ->
                    if (input.isEmpty()) io.reactivex.Single.just(emptyList())
                    else service.getPredictions(input, getString(R.string.geocode_api_key)).subscribeOn(Schedulers.io())
                            .map { it.predictions.orEmpty().filter { p -> p.description != null && p.reference != null } }
                            .onErrorReturnItem(emptyList())
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { predictions ->
                    list.adapter = RowAdapter(predictions.map { prediction ->
                        PlacesSearchAdapter(icon, prediction.description!!).also { row ->
                            disposables.add(row.clicks.subscribe {
                                // The filter above guarantees that description and reference are
                                // non-null here.
                                setResult(Activity.RESULT_OK, Intent().putExtra("title", prediction.description).putExtra("reference", prediction.reference))
                                finish()
                            })
                        }
                    })
                })
    }

    /**
     * The toolbar's up arrow closes the screen without setting a result.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onDestroy() {
        // Disposing before super stops the pipeline and the row clicks, so no late emission calls
        // setResult or finish.
        disposables.dispose()
        super.onDestroy()
    }

    companion object {
        /**
         * Sent with the launch and returned by startForResult, so callers compare against the
         * returned value rather than this constant.
         */
        private const val searchRequestCode = 0x5EA

        /**
         * Returns the request code that the result comes back with.
         */
        fun startForResult(activity: Activity): Int {
            activity.startActivityForResult(Intent(activity, PlacesSearchActivity::class.java), searchRequestCode)
            return searchRequestCode
        }
    }
}
