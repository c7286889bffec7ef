/*
 * Shows an editable list of reward tags that the user can add to, edit and delete, and sends the
 * list to the host activity from a menu item. newInstance stores the initial tags and a skip flag
 * as arguments, and onViewCreated reads them back. onViewCreated also builds a TagAdapter over a
 * mutable list and connects the add button through a throttled Rx stream. The adapter edits that
 * same list in place, and the submit item passes adapter.tags to
 * RewardsTagActivity.onTagsSelected. Views are found through a lazily built id-to-view cache.
 * onDestroyView disposes the click subscription and then clears that cache.
 */
package com.evrovia.allpointsrewards.view.rewardsTagScreen

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.evrovia.allpointsrewards.analytics.ScreenNames
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.observableUtil.observableCreateSafe
import com.evrovia.allpointsrewards.view.rewardsTagScreen.adapter.TagAdapter
import com.evrovia.riiser.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import java.util.concurrent.TimeUnit

class RewardsTagFragment : Fragment() {

    companion object {
        /**
         * rewardTags may be null, in which case onViewCreated falls back to a single empty tag.
         */
        fun newInstance(showSkip: Boolean, rewardTags: ArrayList<String>?): RewardsTagFragment {
            val bundle = Bundle()
            bundle.putStringArrayList("rewardTags", rewardTags)
            bundle.putBoolean("showSkip", showSkip)
            val fragment = RewardsTagFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    private var disposable: Disposable? = null
    private var adapter: TagAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not invoked for
        // this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
       inflater?.inflate(R.menu.menu_rewards_tag_screen, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Submit sends the adapter's current tags, or an empty list if no adapter exists yet. If
        // the host is not a RewardsTagActivity, nothing is sent, but the item still counts as
        // handled.
        return if(item?.itemId == R.id.tagSubmit){
            val activity = (activity as? RewardsTagActivity)
            activity?.onTagsSelected(adapter?.tags ?: emptyList())
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_reward_tag_screen, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The progress bar belongs to the host activity's layout, not to this fragment's view.
        val progressBar = activity?.findViewById<View>(R.id.progress_bar)
        progressBar?.visibility = View.GONE

        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, ScreenNames.rewardsTag)

        AllPointRewardsApplication.getInstance().firebaseAnalytics.logEvent(
            FirebaseAnalytics.Event.SELECT_CONTENT, bundle)


        // When skip is shown, the list gets 16 dp top and 64 dp bottom padding, and the skip
        // button gets a -48 dp top margin that shifts it up by 48 dp.
        if(arguments?.getBoolean("showSkip") == true) {
            val skipBtn = getCachedView(R.id.skip) as Button?
            skipBtn?.visibility = View.VISIBLE
            val recyclerView = getCachedView(R.id.recyclerView) as RecyclerView
            recyclerView.setPadding(0, dpToPx(16f), 0, dpToPx(64f))
            val skipBtnParams = skipBtn?.layoutParams as? LinearLayout.LayoutParams
            skipBtnParams?.setMargins(0, -dpToPx(48f), 0, 0)
        }
        // Guarantees at least one row: a missing list becomes a list holding one empty string, and
        // an empty list gets one empty string added.
        val tags: ArrayList<String> = arguments?.getStringArrayList("rewardTags") ?: arrayListOf("")
        if(tags.isEmpty()) {
            tags.add("")
        }
        val rv = getCachedView(R.id.recyclerView) as RecyclerView
        // The adapter edits this list directly, so it is also the list read on submit.
        adapter = TagAdapter(rv,tags)
        (getCachedView(R.id.recyclerView) as RecyclerView).adapter = adapter

        // Each add click emits Unit, and throttleFirst keeps only the first click in each 350 ms
        // window. For example, taps at 0 ms and 200 ms add one tag, and a further tap at 400 ms
        // adds a second.
        disposable = observableCreateSafe<Unit> {
            val addBtn = (getCachedView(R.id.addTagButton) as Button)
            addBtn.setOnClickListener {
                // emit a click event through the receiver emitter
                onNext(Unit)
            }
        }.throttleFirst(350, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread()).subscribe(Consumer<Unit> {
            // Inserts a blank tag at the top. Stream errors go to IgnoreErrorConsumer and are
            // dropped.
            adapter?.addTag()
        }, IgnoreErrorConsumer)

    }

    /**
     * Multiplies dp by the screen density and truncates to whole pixels, so 16 dp at density 2.0
     * gives 32 px.
     */
    private fun dpToPx(dp: Float) =
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            resources.getDisplayMetrics()).toInt()

    /**
     * The click stream is disposed before the view is torn down. The cache is cleared so views
     * from this hierarchy are not returned after the view is recreated.
     */
    override fun onDestroyView() {
        disposable?.dispose()
        super.onDestroyView()
        clearCachedViews()
    }

    /**
     * Maps view ids to views found under the current root view. It is created on the first lookup.
     */
    private var viewCache: HashMap<Int, View?>? = null

    fun clearCachedViews(){
        viewCache?.clear()
    }

    /**
     * Returns the cached view, or looks it up under the fragment's root and caches it. Returns
     * null when there is no root view. A null result is stored as null, so the next call searches
     * again.
     */
    fun getCachedView(viewId: Int): View? {
        if(viewCache == null){
            viewCache = HashMap()
        }
        var view = viewCache!![viewId]
        if(view == null){
            val root = this.view ?: return null
            view = root.findViewById(viewId)
            viewCache!![viewId] = view
        }
        return view
    }

}
