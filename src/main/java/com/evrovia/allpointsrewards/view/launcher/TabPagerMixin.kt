/*
 * Links the activity's ViewPager and TabLayout to a list of TabItem entries and keeps the selected
 * page across adapter rebuilds. setTabs must run before setupAdapter, because the adapter and the
 * listener read the list and the pager that setTabs assigns. savePosition records the current page
 * so that the next setupAdapter restores it.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.view.View
import com.evrovia.riiser.R

internal class TabPagerMixin(private val activity: AppCompatActivity) {

    private var savedPosition: Int? = null
    private lateinit var tabFragments: List<TabItem>
    lateinit var pager: ViewPager
    private lateinit var viewPagerOnPageChangeListener: ViewPager.OnPageChangeListener

    fun setTabs(myTabFragments: List<TabItem>) {
        this.tabFragments = myTabFragments
        pager = activity.findViewById<View>(R.id.view_pager) as ViewPager
        activity.findViewById<TabLayout>(R.id.tabs).setupWithViewPager(pager)
        // Keeps two pages on each side of the current one alive, instead of the default of one.
        pager.offscreenPageLimit = 2
        viewPagerOnPageChangeListener = object : ViewPager.OnPageChangeListener {
            // Tells the tab at the selected position that it is being viewed
            override fun onPageSelected(position: Int) {
                tabFragments[position].onViewed()
            }

            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
        }
        pager.addOnPageChangeListener(viewPagerOnPageChangeListener)
    }

    fun setupAdapter() {
        pager.adapter = TabFragmentAdapter(activity, activity.supportFragmentManager, this)
        // Runs onViewed for the page shown now, since setting an adapter does not by itself report
        // a selection.
        viewPagerOnPageChangeListener.onPageSelected(pager.currentItem)
        // If the restored page differs from the current one, the listener fires again and that
        // tab's onViewed runs as well.
        savedPosition?.let { pager.setCurrentItem(it) }
    }

    fun savePosition() {
        savedPosition = pager.currentItem
    }

    internal class TabFragmentAdapter(private val activity: AppCompatActivity,
                                      fm: FragmentManager, private val tabPagerMixin: TabPagerMixin)
        : FragmentPagerAdapter(fm) {
        /**
         * An index out of range gives null, and each call runs the factory, so every call creates
         * a new fragment.
         */
        override fun getItem(i: Int): Fragment? = tabPagerMixin.tabFragments.getOrNull(i)?.factory?.invoke()

        override fun getPageTitle(position: Int): CharSequence? = tabPagerMixin.tabFragments.getOrNull(position)?.title

        override fun getCount(): Int = tabPagerMixin.tabFragments.size
    }
}
