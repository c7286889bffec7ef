/*
 * Catalog view inside the reward detail screen. In onCreate it finds the retained
 * CatalogRewardFragment2 by tag and reads the status bar colour. Each time its view is built, it
 * animates the status bar to the scaled colour, shows the points message from the shared result
 * stream, and fills a pager through a RewardDetailPagerAdapter fed by the same stream. Every
 * subscription made for a view goes into one CompositeDisposable. onDestroyView disposes it and
 * animates the colour back.
 */
package com.evrovia.allpointsrewards.view.catalogRewardDetail

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.evrovia.allpointsrewards.functional.either.Left
import com.evrovia.allpointsrewards.functional.either.Right
import com.evrovia.allpointsrewards.view.animateStatusBarColor
import com.evrovia.allpointsrewards.view.scaleColor
import com.evrovia.riiser.R
import io.reactivex.disposables.CompositeDisposable

class CatalogRewardFragment : Fragment() {
    companion object

    private var statusBarColor: Int = 0
    private var darkStatusBarColor: Int = 0
    private lateinit var catalogRewardRetainedFragment: CatalogRewardFragment2
    private lateinit var onViewCreatedCompositeDisposable: CompositeDisposable

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without a context the base colour stays 0, and scaleColor works from that value.
        context?.let { statusBarColor = ContextCompat.getColor(it, R.color.statusbar) }
        darkStatusBarColor = scaleColor(statusBarColor)

        val fragmentManager = (requireActivity() as AppCompatActivity).supportFragmentManager
        // The cast throws if no fragment is registered under this tag, so the host must add
        // CatalogRewardFragment2 before this fragment is created.
        catalogRewardRetainedFragment =
            fragmentManager.findFragmentByTag(CatalogRewardFragment2::class.java.canonicalName) as CatalogRewardFragment2
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_catalog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireActivity().animateStatusBarColor(statusBarColor, darkStatusBarColor)
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)!!
        toolbar.navigationIcon =
            ContextCompat.getDrawable(toolbar.context, R.drawable.ic_cancel_white_24dp)
        toolbar.setNavigationOnClickListener { fragmentManager?.popBackStackImmediate() }
        val pointsAccruedView = view.findViewById<TextView>(R.id.points_accrued_message)!!

        // A new disposable is built for each view because a disposed CompositeDisposable
        // immediately disposes anything added to it later.
        onViewCreatedCompositeDisposable = CompositeDisposable()
        onViewCreatedCompositeDisposable.add(
            catalogRewardRetainedFragment.getResultObservable().subscribe {
                // Left closes the whole activity. Right is destructured, and only its second
                // component is used.
                when (it) {
                    is Left -> {
                        requireActivity().finish()
                    }
                    is Right -> {
                        val (_, catalogRewardsResponse) = it.right
                        pointsAccruedView.text = catalogRewardsResponse.pointsAccruedMessage
                    }
                }
            }
        )

        val catalogPager = view.findViewById<ViewPager>(R.id.catalog_pager)!!
        val res = catalogPager.resources
        // The negative margin makes neighbouring pages overlap. On a screen with density 2, -36dp
        // becomes -72 px.
        val pagerOffDp = -36f
        val pagerOffPx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, pagerOffDp, res.displayMetrics
        ).toInt()
        catalogPager.pageMargin = pagerOffPx
        // Keeps up to two pages on each side of the current page alive.
        catalogPager.offscreenPageLimit = 2

        val adapter = RewardDetailPagerAdapter(childFragmentManager,
            catalogRewardRetainedFragment.getResultObservable())
        // The adapter's subscription ends when this view is destroyed.
        onViewCreatedCompositeDisposable.add(adapter.disposable)
        catalogPager.adapter = adapter
    }

    override fun onDestroyView() {
        super.onDestroyView()

        requireActivity().animateStatusBarColor(darkStatusBarColor, statusBarColor)
        onViewCreatedCompositeDisposable.dispose()
    }

}
