/*
 * Shows a deal image and turns a phone shake, or a menu action, into a game selection for the host
 * activity. onCreateView picks the deal image URL that matches the screen density and loads it
 * through Volley's ImageLoader. It then tints the root view with the image's dominant colour, and
 * shows fallback text when the details or a matching URL are missing or the load fails. The
 * accelerometer listener is registered in onResume and removed in onPause. A shake plays an
 * animation and schedules a 1.5 second Timer; its task clears shakeTimer and calls the host's
 * GameSelectionCallback on the UI thread, and while shakeTimer is set, sensor shakes are ignored.
 */
package com.evrovia.allpointsrewards.view.parentDeal

import android.content.Context
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.graphics.Palette
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.ProgressBar
import com.android.volley.VolleyError
import com.android.volley.toolbox.ImageLoader
import com.google.firebase.analytics.FirebaseAnalytics
import com.evrovia.allpointsrewards.analytics.ItemParams
import com.evrovia.allpointsrewards.analytics.ScreenNames
import com.evrovia.allpointsrewards.core.mixpanel.Event
import com.evrovia.allpointsrewards.core.mixpanel.MixpanelKeys
import com.evrovia.allpointsrewards.model.DealDetailsResponse
import com.evrovia.allpointsrewards.view.getDensityName
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.riiser.R
import java.util.Timer
import java.util.TimerTask

class ShakeDealFragment : Fragment(), SensorEventListener {

    /**
     * This value goes to both analytics events and to onGameSelected.
     */
    val gameType: String = "Shake"

    private var dealId: String? = null

    private var dealName: String? = null

    private var featureBox: String? = null

    private var viewCache = HashMap<Any, Any>()

    var progressBar: ProgressBar? = null

    var dealImage: ImageView? = null

    private var sensorManager: SensorManager? = null

    private var accelerometer: Sensor? = null

    private var shakeAnimation: Animation? = null

    /**
     * Non-null from the moment a shake starts until its task runs; onSensorChanged ignores events
     * for that whole time.
     */
    private var shakeTimer: Timer? = null

    private var imageLoader: ImageLoader? = null

    // Used by the timer task to clear the timer so that shakes are detected again
    fun setShakeTimer(value: Timer?) {
        shakeTimer = value
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no attached context, sensorManager and accelerometer stay null, so onResume
        // registers nothing and only the menu action can start a shake.
        context?.let { context ->
            sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        }
        accelerometer = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        shakeAnimation = AnimationUtils.loadAnimation(context, R.anim.shake_deal)
        imageLoader = AllPointRewardsApplication.getInstance().imageLoader
    }

    override fun onDestroy() {
        // Cancelling drops a pending task, so it cannot call back into the activity after this
        // fragment is destroyed.
        shakeTimer?.cancel()
        super.onDestroy()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val fragmentView = inflater.inflate(R.layout.fragment_shake_screen, container, false)
        progressBar = fragmentView.findViewById(R.id.progressBar)
        setHasOptionsMenu(true)

        // For a density name of "XHDPI", the pattern matches URLs that end in "xhdpi.png",
        // "xhdpi.jpg" or "xhdpi.jpeg".
        val regex = Regex(".*" + context?.getDensityName()?.toLowerCase() + "\\.(png|jpe?g)$")
        dealImage = fragmentView.findViewById(R.id.shakeDealImage)
        val dealDetails = arguments?.getParcelable<DealDetailsResponse?>("dealDetails")
        if (dealDetails != null) {
            featureBox = dealDetails.featureBox
            dealName = dealDetails.dealName
            dealId = dealDetails.dealId
            // Takes the first non-null content URL that matches; null dealContents gives null and
            // leads to the fallback view.
            val dealUrl = dealDetails.dealContents?.map { it?.url }?.filterNotNull()?.find { regex.containsMatchIn(it) }
            if (dealUrl != null) {
                // Volley's ImageLoader may call onResponse right away with a null bitmap while the
                // request is still running, so the progress bar stays visible until a real bitmap
                // arrives.
                val imageContainer = imageLoader?.get(dealUrl, object : ImageLoader.ImageListener {
                    override fun onResponse(response: ImageLoader.ImageContainer, isImmediate: Boolean) {
                        val bitmap = response.bitmap
                        if (bitmap != null) {
                            progressBar?.visibility = View.GONE
                            dealImage?.setImageBitmap(bitmap)
                            // Palette runs asynchronously, so it reads the fragment's current
                            // view, which may be null by then. Black is used when there is no
                            // dominant swatch.
                            Palette.from(bitmap).generate { palette ->
                                val extractedView = view
                                extractedView?.setBackgroundColor(palette?.dominantSwatch?.rgb ?: Color.argb(255, 0, 0, 0))
                            }
                        }
                    }

                    override fun onErrorResponse(error: VolleyError) {
                        showFallbackView(fragmentView)
                    }
                })
                // A null container here can only come from a null imageLoader, which means no
                // request was made.
                if (imageContainer == null) {
                    showFallbackView(fragmentView)
                }
            } else {
                showFallbackView(fragmentView)
            }
        } else {
            showFallbackView(fragmentView)
        }

        return fragmentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both analytics events read the fields set in onCreateView, which runs first, so the
        // values are null when no details arrived.
        context?.let { context ->
            Event.GameOverlay.sendWithProperties(context, mapOf(
                    MixpanelKeys.gameType to gameType,
                    MixpanelKeys.featureBox to featureBox,
                    MixpanelKeys.dealName to dealName,
                    MixpanelKeys.dealId to dealId)
            )
        }

        // Firebase Analytics
        val params = Bundle()
        params.putString(FirebaseAnalytics.Param.ITEM_ID, dealId)
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, featureBox)
        params.putString(ItemParams.itemDescription, dealName)
        params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, ScreenNames.gameDeal)
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, ScreenNames.shake)
        AllPointRewardsApplication.getInstance().firebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params)

    }

    /**
     * Hides the spinner, shows the text view and paints the view with the fragment id in the
     * toolbar colour.
     */
    fun showFallbackView(view: View) {
        progressBar?.visibility = View.GONE
        val fallbackText = view.findViewById<View>(R.id.shakeDealText)
        fallbackText?.visibility = View.VISIBLE
        context?.let { context ->
            val fragmentView = view.findViewById<View>(R.id.fragment)
            fragmentView?.setBackgroundColor(ContextCompat.getColor(context, R.color.toolbar))
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.menu_shake_deal, menu)
        return super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The menu action goes straight to triggerShake and skips the pending-timer check that
        // sensor events get.
        if (item?.itemId == R.id.action_shake) {
            triggerShake()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        accelerometer?.let {
            sensorManager?.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL)
        }
    }

    override fun onPause() {
        // Unregister sensors when the fragment is paused
        sensorManager?.unregisterListener(this)
        super.onPause()
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        // Not Used
    }

    override fun onSensorChanged(event: SensorEvent) {
        // Only look for shakes when the animation is loaded and no shake is pending
        if (null != shakeAnimation && null == shakeTimer) {

            // Standard gravity in m/s²; dividing each axis by it turns the reading into multiples
            // of g.
            val gravity = 9.80665f
            // Get field (array) values
            val values = event.values
            // A phone at rest reads about (0, 0, 9.81), which gives 1 g. A reading of (20, 15,
            // 9.81) gives sqrt(4.16 + 2.34 + 1.00) ≈ 2.74 g, which passes the 2.7 threshold.
            var magnitude = 0.0
            // Calculate the force vector magnitude
            for (i in values) {
                val force = i.toDouble() / gravity
                magnitude += (force * force)
            }

            // Trigger the shake animation
            if (Math.sqrt(magnitude) > 2.7) {
                triggerShake()
            }
        }
    }

    private fun triggerShake() {
        // Animate the image view
        dealImage?.startAnimation(shakeAnimation)
        // The menu path does not check for a pending timer, so any earlier one is cancelled before
        // a new timer replaces it.
        shakeTimer?.cancel()
        // The local timer is captured so the task can cancel its own Timer even after shakeTimer
        // has been reset or replaced.
        val timer = Timer()
        shakeTimer = timer
        // The task fires once, 1500 ms after the shake.
        shakeTimer?.schedule(object : TimerTask() {
            override fun run() {
                // Set timer to null to re-enable checks for shakes
                setShakeTimer(null)
                // Cancelling ends the Timer's background thread once its only task has run.
                timer.cancel()

                // The task runs on the Timer's thread, so the callback is posted to the UI thread;
                // a detached fragment has no activity, and the call is then skipped.
                activity?.runOnUiThread {
                    (activity as? GameSelectionCallback)?.onGameSelected(gameType)
                }
            }
        }, 1500)
    }

    /**
     * Clears the cached view lookups of this Fragment.
     */
    fun clearCache() {
        viewCache.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }
}
