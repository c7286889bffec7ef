/*
 * Runs the home dashboard screen, which shows tiles of counts, in-app notification cards, the
 * user's name, and the check-in and sign-up buttons. onCreate wires the helper objects, the views
 * and four Retrofit services. Each onStart fires up to three Rx requests: location-based
 * notifications (logged-in users only), dashboard information and an app-launch check. Their
 * results come back on the main thread and rebuild the tile strip and the notification list.
 * onStop disposes all three, and the preference listeners registered in onResume are removed again
 * in onPause. Clicks on tiles and cards pick a target activity by matching a key or action string
 * regardless of case.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.annotation.SuppressLint
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v7.app.AlertDialog
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.evrovia.allpointsrewards.core.FeedbackDialog.FeedbackHelper
import com.evrovia.allpointsrewards.core.util.AppPreferences
import com.evrovia.allpointsrewards.core.config.ConfigData
import com.evrovia.allpointsrewards.core.config.Feature
import com.evrovia.allpointsrewards.core.config.RewardsAccount
import com.evrovia.allpointsrewards.core.config.getBackgroundImage
import com.evrovia.allpointsrewards.core.config.getFeatureKey
import com.evrovia.allpointsrewards.core.config.getMobilePayLogo
import com.evrovia.allpointsrewards.core.config.rewardsAccount
import com.evrovia.allpointsrewards.core.config.isCheckInEnabled
import com.evrovia.allpointsrewards.core.config.isMobilePayEnabled
import com.evrovia.allpointsrewards.core.equalsIgnoreCase
import com.evrovia.allpointsrewards.core.location.ActivityLocationSource
import com.evrovia.allpointsrewards.core.location.LocationAccessRequester
import com.evrovia.allpointsrewards.core.mixpanel.Event
import com.evrovia.allpointsrewards.core.mixpanel.EventValues
import com.evrovia.allpointsrewards.core.mixpanel.MixpanelActivity
import com.evrovia.allpointsrewards.core.mixpanel.MixpanelKeys
import com.evrovia.allpointsrewards.core.mixpanel.getMixpanel
import com.evrovia.allpointsrewards.core.utility.CommonUtils
import com.evrovia.allpointsrewards.core.utility.widget.CustomScrollView
import com.evrovia.allpointsrewards.core.utility.widget.ScrollViewListener
import com.evrovia.allpointsrewards.functional.option.None
import com.evrovia.allpointsrewards.functional.option.Some
import com.evrovia.allpointsrewards.functional.option.getOrNull
import com.evrovia.allpointsrewards.model.AppLaunchService
import com.evrovia.allpointsrewards.model.DashboardCount
import com.evrovia.allpointsrewards.model.DashboardInformationService
import com.evrovia.allpointsrewards.model.DashboardNotificationsService
import com.evrovia.allpointsrewards.model.DeleteNotificationService
import com.evrovia.allpointsrewards.model.EventsIntentService
import com.evrovia.allpointsrewards.model.InAppNotification
import com.evrovia.allpointsrewards.model.getAppLaunchSingle
import com.evrovia.allpointsrewards.model.getDashboardInformationSingle
import com.evrovia.allpointsrewards.model.getDashboardNotificationsSingle
import com.evrovia.allpointsrewards.model.getDeleteNotificationSingle
import com.evrovia.allpointsrewards.view.catalogRewardDetail.RewardDetailActivity
import com.evrovia.allpointsrewards.view.checkInScreen.CheckInActivity
import com.evrovia.allpointsrewards.view.poppedBackStackSafely
import com.evrovia.allpointsrewards.view.logException
import com.evrovia.allpointsrewards.view.mobilePay.MobilePayMenuHelper
import com.evrovia.allpointsrewards.view.observableUtil.createCombinedErrorHandler
import com.evrovia.allpointsrewards.view.registrationScreen.createRegisterIntentWithSkip
import com.evrovia.allpointsrewards.view.rewardsAccount.RewardsAccountActivity
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.MobileIdMenuHelper
import com.evrovia.allpointsrewards.view.rewardsTagScreen.RewardsTagActivity
import com.evrovia.riiser.R
import com.squareup.picasso.Picasso
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/**
 * Satisfies ActivityLocationSource by exposing locationMixin, and forwards activity results and
 * permission results to it so location requests made from onStart can complete.
 */
class MyDashboardScreen : MixpanelActivity(), ActivityLocationSource {

    /**
     * All lateinit fields are assigned in onCreate, so no lifecycle callback that runs after it
     * can hit an uninitialized property.
     */
    private lateinit var navigationMixin: LauncherNavigation
    private lateinit var mobileIdToolbarMixin: MobileIdMenuHelper
    private lateinit var mobilePayToolbarMixin: MobilePayMenuHelper
    private lateinit var favoriteLinearLayout: LinearLayout
    private lateinit var favoriteScrollView: CustomScrollView
    override lateinit var locationMixin: LocationAccessRequester

    private lateinit var profileNameView: TextView

    private lateinit var dashboardInformationService: DashboardInformationService
    private lateinit var dashboardNotificationService: DashboardNotificationsService
    private lateinit var deleteNotificationService: DeleteNotificationService
    private lateinit var appLaunchService: AppLaunchService
    /**
     * The three disposables are kept so that onStop can cancel requests still in flight. Otherwise
     * a late response could touch views or start activities after the screen is stopped.
     */
    private var dashboardSubscription: Disposable? = null
    private var notificationSubscription: Disposable? = null
    private var informationSubscription: Disposable? = null

    /**
     * Only the check-in feature key is acted on. Any other preference change is ignored, and the
     * listener fires only between onResume and onPause.
     */
    private val preferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == getFeatureKey(Feature.CheckIn)) {
            setCheckInButtonVisible(isCheckInEnabled)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dashboard_activity_layout)

        navigationMixin = LauncherNavigation(this)
        mobileIdToolbarMixin = MobileIdMenuHelper(this)
        mobilePayToolbarMixin = MobilePayMenuHelper(this)
        locationMixin = LocationAccessRequester(this)

        navigationMixin.setup {
            title = getString(R.string.home)
        }
        favoriteLinearLayout = findViewById(R.id.favoriteLinearLayout)
        profileNameView = findViewById(R.id.textView_profileName)
        favoriteScrollView = findViewById(R.id.favoriteScrollView)

        // Drops the cached "Sidebar_Object" preference each time the screen is created, before the
        // sidebar is refreshed in onStart.
        CommonUtils.removePreference(this, "Sidebar_Object")

        ConfigData.start(this)

        // Every scroll change is passed back into scrollTo on the same view with the new
        // coordinates.
        favoriteScrollView.setScrollViewListener(object : ScrollViewListener {
            override fun onScrollChanged(scrollView: CustomScrollView, x: Int, y: Int, oldx: Int, oldy: Int) {
                favoriteScrollView.scrollTo(x, y)
            }
        })

        // Opens registration with an intent that leads back to this screen. The custom enter
        // animation and fade-out replace the default transition.
        findViewById<View>(R.id.signUpOrLoginbtn).setOnClickListener {
            startActivity(
                    createRegisterIntentWithSkip(
                            Intent(this, MyDashboardScreen::class.java)
                    )
            )

            overridePendingTransition(R.anim.check_in_enter, R.anim.fade_out)
        }
        findViewById<View>(R.id.button_checkin).setOnClickListener {
            CheckInActivity.start(this)
        }

        // One Retrofit instance from the application singleton creates all four service proxies
        // used by the requests in onStart and by the delete button.
        val apiClient = AllPointRewardsApplication.getInstance().apiClient.retrofit

        dashboardInformationService = apiClient.create(DashboardInformationService::class.java)
        dashboardNotificationService = apiClient.create(DashboardNotificationsService::class.java)
        deleteNotificationService = apiClient.create(DeleteNotificationService::class.java)
        appLaunchService = apiClient.create(AppLaunchService::class.java)

        if (isMobilePayEnabled) {
            // preload mobile pay images
            Picasso.get().load(getMobilePayLogo()).fetch()
            // The background image is optional. When it is null, only the logo is warmed into
            // Picasso's cache.
            getBackgroundImage()?.let {
                Picasso.get().load(it).fetch()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Flushes queued Mixpanel events when the activity is destroyed, so events such as
        // notification clicks are sent rather than left in the queue.
        getMixpanel().flush()
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start so the sidebar reflects login changes made on other screens. The
        // safe call leaves the menu untouched if it has no home item.
        navigationMixin.refreshSidebar()
        navigationMixin.navigationMenu.findItem(R.id.nav_home)?.isChecked = true

        FeedbackHelper.showFeedbackDialogIfNeeded(this)

        // Notifications are fetched only for logged-in users. If the location Maybe completes
        // empty, flatMap never runs and no request is made.
        if (AppPreferences.isLoggedIn(this)) {
            notificationSubscription = locationMixin.getLocation()
                    .flatMap { location ->
                        getDashboardNotificationsSingle(dashboardNotificationService, location)
                                .toMaybe()
                                .hide()
                    }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        populateNotifications(it.InAppNotification)
                    }, {
                        logException(it)
                    })
        }

        // Dashboard information is requested for every user. Its response can replace the
        // placeholder tiles that are drawn synchronously further down in this method.
        informationSubscription = getDashboardInformationSingle(dashboardInformationService)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({

                    // QuitApp is nullable here, so a null value is treated like false. The dialog
                    // cannot be cancelled, and OK opens the store page and closes this screen.
                    if (it.QuitApp == true) {
                        AlertDialog.Builder(this)
                                .setMessage(it.MessageToUser)
                                .setPositiveButton(getString(R.string.ok)) { _, _ ->
                                    val marketIntent = Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse(getString(R.string.market_url))
                                    )
                                    startActivity(marketIntent)
                                    finish()
                                }.setCancelable(false).show()
                    } else {
                        // A null or empty DashBoardCounts list leaves the current tiles as they
                        // are, whether those are placeholders or the tiles from an earlier start.
                        it.DashBoardCounts?.let {
                            if (it.isNotEmpty()) {
                                val listOfDashboardCounts = arrayListOf<DashboardCount>()

                                it.filterNotNull().forEach {
                                    // A DS_User entry is not shown as a tile. For example, a list
                                    // of DS_User, DS_RewardPoints and DS_FavoriteDeal yields two
                                    // tiles. A non-blank DS_User text is saved under
                                    // login_user_name and shown at once.
                                    if (it.key.equals("DS_User", ignoreCase = true)) {
                                        if (!it.text.isNullOrBlank()) {
                                            AppPreferences.saveUserPreference(this, it.text, "login_user_name")
                                            profileNameView.text = it.text
                                        }
                                    } else {
                                        listOfDashboardCounts.add(it)
                                    }
                                }
                                populateFavorites(listOfDashboardCounts)
                            }
                        }
                    }
                }, {
                    logException(it)
                })

        // This branch runs right after the requests are subscribed, so the UI shows cached state
        // until the responses arrive.
        if (AppPreferences.isLoggedIn(this)) {
            findViewById<View>(R.id.userlayout).visibility = View.VISIBLE

            // Shows the name saved by an earlier dashboard response, or an empty string if none
            // was saved.
            profileNameView.text = AppPreferences.getUserPreference(this, "login_user_name", "")

            findViewById<View>(R.id.signUpOrLoginbtn).visibility = View.GONE
            setCheckInButtonVisible(isCheckInEnabled)
        } else {
            // Logged-out users see no notification cards, check-in button or user block, and get
            // three placeholder tiles with count "0" in place of server data.
            findViewById<LinearLayout>(R.id.notification_linearLayout).removeAllViews()

            findViewById<View>(R.id.signUpOrLoginbtn).visibility = View.VISIBLE
            findViewById<View>(R.id.userlayout).visibility = View.GONE
            findViewById<View>(R.id.button_checkin).visibility = View.GONE

            populateFavorites(arrayListOf(
                    DashboardCount("0", getString(R.string.earned_rewards), "DS_EarnedRewardCount", null),
                    DashboardCount("0", getString(R.string.favorite_deals), "DS_FavoriteDeal", null),
                    DashboardCount("0", getString(R.string.favorite_places), "DS_FavoritePlace", null)
            ))
        }
        // Disposes any previous launch check first, so only one subscription is ever held in the
        // field.
        dashboardSubscription?.dispose()
        dashboardSubscription = getAppLaunchSingle(appLaunchService)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Same forced-update dialog as the information response, but it is driven by
                    // the app-launch service and QuitApp is read as non-nullable. Failures of this
                    // request are dropped on purpose.
                    if (it.QuitApp) {
                        AlertDialog.Builder(this)
                                .setMessage(it.MessageToUser)
                                .setPositiveButton(getString(R.string.ok)) { _, _ ->
                                    val marketIntent = Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse(getString(R.string.market_url))
                                    )
                                    startActivity(marketIntent)
                                    finish()
                                }.setCancelable(false).show()
                    }
                }, {
                    // errors are ignored
                })
    }

    /**
     * Disposes and clears each subscription, so the next onStart starts fresh and the dispose on
     * dashboardSubscription there sees null.
     */
    override fun onStop() {
        super.onStop()
        navigationMixin.onStop()
        dashboardSubscription?.dispose()
        dashboardSubscription = null
        notificationSubscription?.dispose()
        notificationSubscription = null
        informationSubscription?.dispose()
        informationSubscription = null
    }

    /**
     * Registrations here are undone one for one in onPause, so the preference listeners only react
     * while the screen is in the foreground.
     */
    override fun onResume() {
        super.onResume()
        navigationMixin.registerPreferenceListener()
        mobilePayToolbarMixin.register()
        mobileIdToolbarMixin.registerPreferenceListener()
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(preferenceListener)
    }

    override fun onPause() {
        super.onPause()
        navigationMixin.unregisterPreferenceListener()
        mobilePayToolbarMixin.unregister()
        mobileIdToolbarMixin.unregisterPreferenceListener()
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(preferenceListener)
    }

    override fun onBackPressed() {
        if (!mobileIdToolbarMixin.isMobileIdShown(this)) {
            // Back is consumed when the mobile id check returns true or the drawer was open.
            // Otherwise super runs only when poppedBackStackSafely is false.
            if (!navigationMixin.closeDrawerIfOpen() && !supportFragmentManager.poppedBackStackSafely) {
                super.onBackPressed()
            }
        }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        navigationMixin.syncDrawerState()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        navigationMixin.onConfigurationChanged(newConfig)
    }

    /**
     * The handlers are tried in order and stop at the first that returns true. Mobile ID, then
     * mobile pay, then the drawer toggle each get the item before the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        mobileIdToolbarMixin.onMenuItemSelected(item) ||
                mobilePayToolbarMixin.onItemSelected(item) ||
                navigationMixin.onToggleItemSelected(item) ||
                super.onOptionsItemSelected(item)

    /**
     * The screen menu is inflated first, then each helper adds or adjusts its own items. Returning
     * true makes the menu display.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.dashboard_screen_menu, menu)
        mobileIdToolbarMixin.inflateMenu(menu)
        mobilePayToolbarMixin.onCreateMenu(menu)
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        locationMixin.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        locationMixin.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * INVISIBLE keeps the button's layout space when the feature is off. The logged-out path in
     * onStart uses GONE instead.
     */
    private fun setCheckInButtonVisible(visible: Boolean) {
        findViewById<View>(R.id.button_checkin).visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Rebuilds the horizontal strip from scratch, one inflated tile per item, in list order.
     */
    private fun populateFavorites(items: ArrayList<DashboardCount>) {
        favoriteLinearLayout.removeAllViews()

        // i starts at -1 so that the pre-increment below gives 0 for the first item. With three
        // items, only i == 2 gets both margins.
        var i = -1
        val widthDp = CommonUtils.dpToPx(80f, this)
        val heightDp = CommonUtils.dpToPx(82f, this)

        for (dashboardCount in items) {
            val lp = LinearLayout.LayoutParams(widthDp.toInt(), heightDp.toInt())
            // The last tile gets an 8dp margin on both sides, so the strip ends with the same gap
            // it starts with. Every other tile has only a left margin.
            if (++i == items.size - 1) {
                val marginRight = CommonUtils.dpToPx(8f, this).toInt()
                lp.setMargins(marginRight, 0, marginRight, 0)
            } else {
                lp.setMargins(CommonUtils.dpToPx(8f, this).toInt(), 0, 0, 0)
            }

            // Inflated with no parent, so the layout params built above are assigned explicitly
            // before the tile is added.
            val linearLayout = layoutInflater.inflate(R.layout.dashboard_favorite_layout, null, false)

            val imageView = linearLayout.findViewById<ImageView>(R.id.scroll_imageview)
            val textView = linearLayout.findViewById<TextView>(R.id.scrolltext_textview)
            val countTextView = linearLayout.findViewById<TextView>(R.id.scrollcount_textView)

            textView.text = dashboardCount.text
            countTextView.text = dashboardCount.count

            linearLayout.layoutParams = lp

            // The reward points tile shows no icon and styles its number by length.
            if (dashboardCount.key.equals("DS_RewardPoints", ignoreCase = true)) {
                // award count
                if (dashboardCount.count?.length ?: 0 > 6) {
                    linearLayout.visibility = View.GONE
                } else {
                    linearLayout.visibility = View.VISIBLE
                }

                imageView.visibility = View.GONE

                // text appearance and horizontal centering
                if (dashboardCount.count?.length ?: 0 > 5) {
                    val textAppearance =

                            if (dashboardCount.count?.length ?: 0 == 6) R.style.TextAppearance_style_N else R.style
                                .TextAppearance_style_P
                    // The single-argument setTextAppearance exists only from API 23. Older devices
                    // use the overload that takes a Context.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        countTextView.setTextAppearance(textAppearance)
                    } else {
                        countTextView.setTextAppearance(this, textAppearance)
                    }
                }
                // The count view gets new wrap-content RelativeLayout params, centered
                // horizontally, which replace whatever the inflated layout gave it.
                val textviewLayoutParams = RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                )
                textviewLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, countTextView.id)

                countTextView.layoutParams = textviewLayoutParams

            } else {
                // The icon is looked up by the lowercased key as a drawable name, so
                // DS_FavoriteDeal resolves ds_favoritedeal. A missing name gives id 0, and
                // setBackgroundResource(0) leaves no background.
                val drawableResId =
                        resources.getIdentifier(dashboardCount.key?.toLowerCase(), "drawable", packageName)
                imageView.setBackgroundResource(drawableResId)
            }

            linearLayout.setOnClickListener {
                var intent: Intent? = null
                // Matching is case-insensitive because both sides are lowercased. A null or
                // unknown key leaves intent null, so the click does nothing.
                when (dashboardCount.key?.toLowerCase()) {
                    "DS_RewardPoints".toLowerCase() -> {
                        // A points tile opens the rewards details screen. A null navigationId is
                        // passed as an empty rewardId.
                        intent = Intent(this, MyRewardsDetailsScreen::class.java).putExtras(
                                "isFromDashboard" to true,
                                "rewardId" to (dashboardCount.navigationId ?: ""),
                                "InfoID" to "4"
                        )
                    }
                    "DS_EarnedRewardCount".toLowerCase() -> {
                        // The earned rewards tile goes through createRegisterIntentWithSkip, which
                        // wraps the NewRewardActivity intent, rather than opening it directly.
                        intent = createRegisterIntentWithSkip(
                                Intent(this, NewRewardActivity::class.java)
                        )
                    }
                    "DS_FavoriteDeal".toLowerCase() -> {
                        intent = Intent(this, DealsFragmentActivity::class.java).putExtras(
                                "fromDashboardScreen" to true
                        )
                    }
                    "DS_FavoritePlace".toLowerCase() -> {
                        intent = Intent(this, PlacesFragmentActivity::class.java).putExtras(
                                "fromDashboardScreen" to true
                        )
                    }
                }

                // Screen changes from tiles use no transition animation. The safe call skips both
                // the flag and the start when no intent was chosen.
                intent?.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)?.run {
                    startActivity(this)
                }
            }

            favoriteLinearLayout.addView(linearLayout)
        }
    }

    @SuppressLint("SwitchIntDef")
    private fun populateNotifications(items: ArrayList<InAppNotification>?) {

        val notificationParentLayout = findViewById<LinearLayout>(R.id.notification_linearLayout)

        notificationParentLayout.removeAllViews()
        items?.forEach { notification ->

            if (notification != null) {
                // Each card is built inside its own try block, so a failure on one notification is
                // logged and the remaining cards are still built.
                try {
                    val inflater = layoutInflater

                    val notificationView = inflater.inflate(R.layout.home_notification_item, null)
                    val lp =
                            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    // Cards fill the width and are spaced by a 7dp top margin.
                    lp.setMargins(0, CommonUtils.dpToPx(7f, this).toInt(), 0, 0)

                    val titleTextView = notificationView.findViewById<TextView>(R.id.notificationTitleTV)
                    val descriptionTextView = notificationView.findViewById<TextView>(R.id.notificationDescriptionTV)

                    titleTextView.text = notification.HeaderText
                    descriptionTextView.text = notification.InfoText

                    val deleteButton = notificationView.findViewById<View>(R.id.delete)
                    deleteButton.tag = notification

                    // The type string is matched in lowercase against four icon groups. An unknown
                    // or null type gives null, so no icon is loaded into the card's image view.
                    val iconDrawableId = when (notification.NotificationType?.toLowerCase()) {
                        "NewConsumer".toLowerCase(),
                        "BirthDay".toLowerCase(),
                        "CustomAlert".toLowerCase(),
                        "ReduceBatteryConsumption".toLowerCase(),
                        "AgeRestriction".toLowerCase(),
                        "CustomNotification".toLowerCase() -> R.drawable.icn_notification_profile
                        "RewardEarned".toLowerCase(),
                        "NewReward".toLowerCase() -> R.drawable.icn_notification_reward
                        "NewDeal".toLowerCase(),
                        "LocationBased".toLowerCase() -> R.drawable.icn_notification_deal
                        "NewProduct".toLowerCase() -> R.drawable.icn_notification_product
                        else -> null
                    }
                    iconDrawableId?.let {
                        Picasso.get()
                                .load(it)
                                .into(notificationView.findViewById<ImageView>(R.id.notificationIV))
                    }

                    notificationView.layoutParams = lp
                    notificationView.tag = notification
                    notificationParentLayout.addView(notificationView)

                    // The card is removed from the screen at once, whether or not the delete
                    // request succeeds. The request is sent only when the notification has an id.
                    deleteButton.setOnClickListener {
                        notification.InAppNotificationId?.let { notificationId ->
                            getDeleteNotificationSingle(deleteNotificationService, notificationId)
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe({
                                        // On success the notification is also removed from the
                                        // list this method received.
                                        items.remove(notification)
                                    }, { error ->
                                        val option = Some(error)
                                        // A failed delete is shown through the combined error
                                        // handler with an empty finish block, so the screen stays
                                        // open.
                                        val showError = createCombinedErrorHandler(finishBlock = {})
                                        option.getOrNull()?.let { showError(it) } ?: None
                                    })
                        }
                        notificationParentLayout.removeView(notificationView)
                    }

                    // Every click reports the notification id through EventsIntentService. The
                    // Mixpanel event, however, is sent only if an intent was chosen and started.
                    val notificationClick: () -> Unit = {
                        notification.InAppNotificationId?.let { EventsIntentService.sendEvent(this, it.toLong()) }
                        // mixpanel event properties

                        val eventParams = hashMapOf(
                                MixpanelKeys.header to (notification.HeaderText ?: ""),
                                MixpanelKeys.info to (notification.InfoText ?: ""),
                                MixpanelKeys.notificationType to (notification.NotificationType
                                        ?: ""),
                                MixpanelKeys.inAppNotificationId to (notification.InAppNotificationId
                                        ?: "")
                        )

                        var intent: Intent? = null
                        when (notification.Action?.toLowerCase()) {
                            "RewardDetails".toLowerCase() -> {
                                eventParams.apply {
                                    this[MixpanelKeys.eventType] = EventValues.rewardOffer
                                    this[MixpanelKeys.entityId] = notification.EntityId ?: ""
                                }
                                // Notifications from the api2 service open RewardDetailActivity
                                // with only the entity id. All others open the older rewards
                                // details screen with the full set of extras.
                                if (notification.Service.equalsIgnoreCase("api2")) {
                                    intent = Intent(this, RewardDetailActivity::class.java)
                                            .putExtras("rewardId" to (notification.EntityId ?: ""))
                                } else {
                                    // RewardEarnedId carries the entity id only for info ids 1 or
                                    // 2 after trimming. For example, " 2 " trims to "2" and passes
                                    // EntityId, while "3" passes an empty string.
                                    val rewardsEarnedId = if (notification.RewardInfoId?.trim() == "1"
                                            || notification.RewardInfoId?.trim() == "2") notification
                                            .EntityId ?: "" else ""

                                    intent = Intent(this, MyRewardsDetailsScreen::class.java).putExtras(
                                            "isFromDashboard" to true,
                                            "RewardEarnedId" to rewardsEarnedId,
                                            "notificationId" to (notification.InAppNotificationId ?: ""),
                                            "rewardId" to (notification.EntityId ?: ""),
                                            "InfoID" to (notification.RewardInfoId ?: "")

                                    )
                                }
                            }
                            "RewardHome".toLowerCase() -> {
                                intent =
                                        Intent(this, NewRewardActivity::class.java)
                            }
                            "DealDetails".toLowerCase() -> {
                                eventParams.apply {
                                    this[MixpanelKeys.eventType] = EventValues.dealOffer
                                    this[MixpanelKeys.entityId] = notification.EntityId ?: ""
                                }
                                intent = Intent(this, DealDetailScreen::class.java).putExtras(
                                        "isFromDashboard" to true,
                                        "notificationId" to (notification.InAppNotificationId ?: ""),
                                        "dealId" to (notification.EntityId ?: "")
                                )
                            }
                            "PlaceDetails".toLowerCase() -> {

                                eventParams.apply {
                                    this[MixpanelKeys.eventType] = EventValues.placeDetail
                                    this[MixpanelKeys.entityId] = notification.EntityId ?: ""
                                }

                                intent = Intent(this, PlacesDetailScreen::class.java).putExtras(
                                        "placeId" to (notification.EntityId ?: ""),
                                        "isFromDashboard" to true,
                                        "notificationId" to (notification.InAppNotificationId ?: "")
                                )
                            }
                            "PlacesHome".toLowerCase() -> {
                                intent = Intent(this, PlacesFragmentActivity::class.java)
                            }
                            "NewRewardId".toLowerCase() -> {
                                // The target depends on the kind of rewards account. Any kind
                                // other than Card or Tag sets no intent, so nothing opens and no
                                // click event is sent.
                                intent = when (rewardsAccount) {
                                    RewardsAccount.Card ->
                                        // user has a card, take them to the Rewards Cards screen
                                        Intent(this, RewardsAccountActivity::class.java)
                                    RewardsAccount.Tag ->
                                        // user has a tag, take them to the Rewards tag screen
                                        RewardsTagActivity.createIntent(this)
                                    else -> null
                                }
                            }
                        }
                        intent?.let {
                            startActivity(it)
                            Event.HomescreenNotificationClicked.sendWithProperties(this, eventParams)
                        }
                    }

                    notificationView.setOnClickListener {
                        notificationClick()
                    }
                } catch (e: Throwable) {
                    logException(e)
                }
            }
        }
        // Logged-out users end with an empty container even if cards were just built, matching the
        // removeAllViews in onStart's logged-out branch.
        if (!AppPreferences.isLoggedIn(this)) {
            notificationParentLayout.removeAllViews()
        }
    }
}
