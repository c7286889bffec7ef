package com.evrovia.allpointsrewards.view.onboardingScreen

import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.evrovia.riiser.R
import com.squareup.picasso.Picasso

/**
 * This adapter class supplies the onboarding slides to the pager
 */
class SlidesAdapter(private val slides: List<Triple<Int, String, String>>) : PagerAdapter() {

    /**
     * Count works for determining how many slides we are working with
     */
    override fun getCount(): Int = slides.size

    /**
     * Inflate the page for the given position and load its image
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val inflater = LayoutInflater.from(container.context)
        val layout = inflater.inflate(R.layout.onboarding_image, container, false)
        // PagerAdapter requires instantiateItem to add the page to the container itself. The
        // returned view is the key later compared in isViewFromObject and passed to destroyItem.
        container.addView(layout)

        val imageResId = slides[position].first
        // Picasso loads the image asynchronously, so the page is returned before the image
        // appears.
        Picasso.get().load(imageResId).into(layout.findViewById<ImageView>(R.id.onboarding_image))

        return layout
    }

    /**
     * Removes the page view from the container
     */
    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // `object` is always the view returned by instantiateItem, so the cast holds.
        container.removeView(`object` as View)
    }

    /**
     * Returns whether a given view is from a given object
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean = view == `object`

    /**
     * Get the page title
     */
    override fun getPageTitle(position: Int): CharSequence {
        // position must be within 0 until slides.size, as in getButtonText.
        return slides[position].second
    }

    /**
     * Get the button text
     */
    fun getButtonText(position: Int): CharSequence {
        return slides[position].third
    }
}
