/*
 * Runs the onboarding tutorial. Slide images, titles and button labels come from three resource
 * arrays and feed a SlidesAdapter on a SlidesViewPager with a circle indicator. The message text
 * and button label follow the selected page. The button steps forward one page, and stepping past
 * the last slide records that the tutorial was shown, logs completion and replaces this activity
 * with registration. On creation it also checks Google Play Services and sends the
 * onboarding-viewed and tutorial-begin analytics events.
 */
package com.evrovia.allpointsrewards.view.onboardingScreen

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.widget.Button
import android.widget.TextView

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.evrovia.riiser.R.id.button
import com.evrovia.riiser.R.id.circle_page_indicator
import com.evrovia.riiser.R.id.message
import com.evrovia.riiser.R.id.view_pager
import com.evrovia.allpointsrewards.core.util.AppPreferences
import com.evrovia.allpointsrewards.core.mixpanel.Event
import com.evrovia.allpointsrewards.view.catalogRewardDetail.pager.CirclePageIndicator
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.registrationScreen.createRegisterSkipIntent
import com.evrovia.allpointsrewards.view.toResourceIdList
import com.evrovia.allpointsrewards.view.zip3
import com.evrovia.riiser.R

class OnboardingActivity : AppCompatActivity(), ViewPager.OnPageChangeListener {

    /**
     * Set in onCreate before updateSlideText or any page callback reads it.
     */
    private lateinit var slidesAdapter: SlidesAdapter
    private val tag: String = OnboardingActivity::class.java.simpleName

    /**
     * Called when the activity is first created.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)

        // load slides
        val slides = loadSlides()

        slidesAdapter = SlidesAdapter(slides)
        val viewPager = findViewById<SlidesViewPager>(view_pager)
        viewPager.addOnPageChangeListener(this)
        viewPager.adapter = slidesAdapter

        val circlePageIndicator = findViewById<CirclePageIndicator>(circle_page_indicator)
        circlePageIndicator.setViewPager(viewPager)
        circlePageIndicator.radius = resources.getDimension(R.dimen.onboarding_circle_indicator_radius)
        circlePageIndicator.pageColor = ContextCompat.getColor(this, R.color.onboarding_circle_indicator_page_color)

        // make sure we set up the slide text for the first slide
        updateSlideText(0)

        // setup the button
        findViewById<Button>(button).setOnClickListener {
            // The pager is looked up by id again on each click. The index is one past the current
            // page, so with three slides a click on the last page (index 2) gives 3, which is at
            // least slides.size, and the tutorial ends.
            val index = (this.findViewById<ViewPager>(view_pager).currentItem + 1)
            this.findViewById<ViewPager>(view_pager).currentItem = index
            if (index >= slides.size) {
                // Stores the shown flag before leaving, then logs tutorial_complete to Firebase.
                AppPreferences.setAppInformationShown(true, this)
                AllPointRewardsApplication.getInstance().firebaseAnalytics.logEvent("tutorial_complete", null)
                startRegistration()
            }
        }

        checkPlayServices()

        //Send Mixpanel event onboarding viewed
        val event = Event.OnboardingViewed
        event.send(this)

        //Send Firebase Analytics event for onboarding tutorial started
        AllPointRewardsApplication.getInstance().firebaseAnalytics.logEvent("tutorial_begin", null)
    }

    /**
     * When a new page is selected, update the text appropriately
     */
    override fun onPageSelected(position: Int) {
        // Only the selected-page callback does work; the scroll callbacks are empty.
        updateSlideText(position)
    }

    private fun updateSlideText(position: Int) {
        var pageText: CharSequence? = slidesAdapter.getPageTitle(position)

        // Only the first title is used as a format string, filled with the retailer's public name;
        // other titles are shown as written.
        if (position == 0) {
            pageText = String.format(pageText.toString(), getString(R.string.RetailerPublicName))
        }

        this.findViewById<TextView>(message).text = pageText
        this.findViewById<Button>(button).text = slidesAdapter.getButtonText(position)
    }

    // empty methods to fulfill other interface methods
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
    override fun onPageScrollStateChanged(state: Int) {}

    /**
     * Each triple is (image resource id, title, button text), matching how SlidesAdapter reads
     * first, second and third.
     */
    private fun loadSlides(): List<Triple<Int, String, String>> {
        val typedArray = resources.obtainTypedArray(R.array.onboarding_images)
        val images = typedArray.toResourceIdList()
        val labels = resources.getStringArray(R.array.onboarding_titles)
        val buttonTexts = resources.getStringArray(R.array.onboarding_button_texts)

        return images.zip3(labels, buttonTexts)
    }

    /**
     * Launch the registration screen, which is the next 'step' after this screen
     */
    private fun startRegistration() {
        // finish removes onboarding from the back stack, so Back does not return to the tutorial.
        startActivity(createRegisterSkipIntent())
        finish()
    }

    private fun checkPlayServices() {
        val apiAvailability = GoogleApiAvailability.getInstance()
        val resultCode = apiAvailability.isGooglePlayServicesAvailable(applicationContext)
        // Any result other than SUCCESS is logged, and a dialog is shown only when the user can
        // resolve the error.
        if (resultCode != ConnectionResult.SUCCESS) {
            Log.e(tag, "Google Play Services not available: " + GoogleApiAvailability.getInstance().getErrorString(resultCode))
            if (apiAvailability.isUserResolvableError(resultCode)) {
                val dialog = apiAvailability.getErrorDialog(this, resultCode, 1/* PLAY_SERVICES_RESOLUTION_REQUEST */)
                // getErrorDialog can return null, hence the safe call.
                dialog?.show()
            }
        }
    }

}
