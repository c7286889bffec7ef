/*
 * Builds and runs the settings screen as SettingsItem rows given to a SettingsAdapter in a
 * RecyclerView. onCreate sets up the drawer navigation and the location requester and builds the
 * optional distance-unit rows. It then takes one of two paths based on AppPreferences.isLoggedIn.
 * Anonymous users get a fixed list. Logged-in users get a list that is built only after
 * askLocation has supplied a GUID and the alert settings for that GUID have been fetched. The
 * alert toggles write straight into the loaded AlertSettings objects, and onStop sends the whole
 * list back to the same GUID. Logging out clears the local session, social logins and push token,
 * tells the server, and opens the dashboard.
 */
package com.evrovia.allpointsrewards.view.settingsScreen

import android.annotation.SuppressLint
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar

import com.facebook.login.LoginManager
import com.google.firebase.analytics.FirebaseAnalytics
import com.evrovia.allpointsrewards.analytics.ScreenNames
import com.evrovia.allpointsrewards.core.util.AppPreferences
import com.evrovia.allpointsrewards.core.util.ShareHelper
import com.evrovia.allpointsrewards.core.social.twitter.TwitterApp
import com.evrovia.allpointsrewards.core.config.RewardsAccount
import com.evrovia.allpointsrewards.core.config.rewardsAccount
import com.evrovia.allpointsrewards.core.config.isDistanceUnitConversionEnabled
import com.evrovia.allpointsrewards.core.config2.AppConstants
import com.evrovia.allpointsrewards.core.location.ActivityLocationSource
import com.evrovia.allpointsrewards.core.location.LocationAccessRequester
import com.evrovia.allpointsrewards.core.location.askLocation
import com.evrovia.allpointsrewards.core.mixpanel.Event
import com.evrovia.allpointsrewards.core.mixpanel.MixpanelActivity
import com.evrovia.allpointsrewards.core.mixpanel.sendSilent
import com.evrovia.allpointsrewards.core.utility.ConsumerRequestFactory
import com.evrovia.allpointsrewards.di.buildAuthHeader
import com.evrovia.allpointsrewards.functional.option.None
import com.evrovia.allpointsrewards.functional.option.Some
import com.evrovia.allpointsrewards.functional.option.getOrNull
import com.evrovia.allpointsrewards.model.AlertSettings
import com.evrovia.allpointsrewards.model.PushNotificationTokenService
import com.evrovia.allpointsrewards.model.SettingsService
import com.evrovia.allpointsrewards.model.pushNotificationTokenSingle
import com.evrovia.allpointsrewards.view.toJson
import com.evrovia.allpointsrewards.view.isMetricCountry
import com.evrovia.allpointsrewards.view.postRequestSingle
import com.evrovia.allpointsrewards.view.setMetricSelected
import com.evrovia.allpointsrewards.view.changePasswordScreen.ChangePasswordActivity
import com.evrovia.allpointsrewards.view.feedback.FeedbackActivity
import com.evrovia.allpointsrewards.view.helpScreen.HelpActivity
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.LauncherNavigation
import com.evrovia.allpointsrewards.view.launcher.MyDashboardScreen
import com.evrovia.allpointsrewards.view.observableUtil.createCombinedErrorHandler
import com.evrovia.allpointsrewards.view.observableUtil.withConnectivity
import com.evrovia.allpointsrewards.view.observableUtil.withConnectivityCompletable
import com.evrovia.allpointsrewards.view.observableUtil.wrapSingleWithCallbacks
import com.evrovia.allpointsrewards.view.registrationScreen.createProfileEditIntent
import com.evrovia.allpointsrewards.view.registrationScreen.createRegisterIntentWithSkip
import com.evrovia.allpointsrewards.view.rewardsAccount.RewardsAccountActivity
import com.evrovia.allpointsrewards.view.rewardsTagScreen.RewardsTagActivity
import com.evrovia.allpointsrewards.view.webViewActivity.WebViewActivity
import com.evrovia.riiser.R

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import okhttp3.MediaType
import okhttp3.RequestBody

/**
 * Lifecycle callbacks are passed to two helpers. LauncherNavigation handles the drawer and action
 * bar. LocationAccessRequester is exposed through the locationMixin property that
 * ActivityLocationSource requires. Only the logged-in path fills the shared state: the loaded
 * alert list, its GUID, the credentials, the service and the load's Disposable. The anonymous path
 * leaves all three nullable fields null, so onStop and onDestroy do no network or disposal work
 * for anonymous users.
 */
class SettingsActivity : MixpanelActivity(), ActivityLocationSource {

    /**
     * Assigned in onCreate on both paths. The result-forwarding overrides below read it, and the
     * activity lifecycle calls them only after onCreate.
     */
    override lateinit var locationMixin: LocationAccessRequester
    /**
     * Assigned right after setContentView. onPostCreate, onStart, onStop, onConfigurationChanged,
     * onOptionsItemSelected and onBackPressed all call into it. The load error handler also
     * reaches onBackPressed, so this field must be set before anything that can trigger those
     * calls.
     */
    private lateinit var navigationMixin: LauncherNavigation
    /**
     * Null until the alert-settings load succeeds. After that it holds the list the server
     * returned, after null filtering, and the three toggles change the status of its elements in
     * place. onStop treats null as nothing to save, so no upload happens on the anonymous path or
     * after a failed or unfinished load.
     */
    private var alertSettings: List<AlertSettings>? = null
    /**
     * Assigned only in setupLoggedInWorkflow. onStop reads it only inside alertSettings?.let, and
     * alertSettings can become non-null only on the logged-in path. The anonymous path therefore
     * never reads this lateinit before it is set.
     */
    private lateinit var settingsService: SettingsService
    /**
     * Copied from AppPreferences once, when the logged-in list is set up. A missing value becomes
     * an empty string. The load and the onStop save both build their auth header from this copy,
     * so later changes to the stored preferences, including whatever AppPreferences.logout
     * changes, do not alter what those calls send.
     */
    private lateinit var email: String
    /**
     * Follows the same capture rule as email: it is read once and becomes an empty string when
     * absent. It is paired with email in every buildAuthHeader call in this class.
     */
    private lateinit var password: String
    // The GUID the alert settings were loaded for; onStop saves them back to it.
    private var alertSettingsGuid: String? = null
    // The alert settings load started in setupLoggedInWorkflow; released in onDestroy.
    private var settingsLoad: Disposable? = null

    /**
     * Turns off only lint's SwitchIntDef check, and only for onCreate. It has no effect at
     * runtime.
     */
    @SuppressLint("SwitchIntDef")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both workflows look up R.id.settings and R.id.loadingSettings in this layout with safe
        // calls. If the layout lacked the RecyclerView, the screen would show no rows rather than
        // throw.
        setContentView(R.layout.activity_settings)

        // The lambda given to setup configures the object that LauncherNavigation passes in: home
        // and up are enabled, and the title is the localised settings string. Drawer syncing, the
        // checked menu entry and toggle clicks are handled later, in onPostCreate, onStart and
        // onOptionsItemSelected.
        navigationMixin = LauncherNavigation(this)
        navigationMixin.setup {
            it.setHomeButtonEnabled(true)
            it.setDisplayHomeAsUpEnabled(true)
            it.title = getString(R.string.settings)
        }

        // Must exist before setupLoggedInWorkflow runs, because that method calls askLocation on
        // it to get the GUID for the alert settings. It is created on both paths, so the
        // forwarding overrides never touch an unset property, even for anonymous users.
        locationMixin = LocationAccessRequester(this)

        // Built once and appended near the end of whichever list is shown. The initial selection
        // is index 1 when isMetricCountry() is true and 0 otherwise. Choosing an entry calls
        // setMetricSelected with whether its position is 1: kilometers, at position 1, gives
        // setMetricSelected(true), and miles gives false. With isDistanceUnitConversionEnabled
        // false, the array is empty and addAll adds nothing.
        val settingPreferencesList: Array<SettingsItem> = if (isDistanceUnitConversionEnabled)
            arrayOf(
                    TextItem(getString(R.string.preferences)),
                    SelectionItem(getString(R.string.distance_unit),
                            if (isMetricCountry()) 1 else 0,
                            arrayOf(
                                    SettingsEntry(0, getString(R.string.miles)),
                                    SettingsEntry(1, getString(R.string.kilometers)))
                                    .asList()) { _, entry -> setMetricSelected(entry.position == 1) })
        else
            arrayOf()

        // The branch is chosen only here. The list reflects the login state at the time this
        // activity was created, and logging in or out on another screen does not rebuild it until
        // a new instance is created.
        if (AppPreferences.isLoggedIn(this)) {
            setupLoggedInWorkflow(settingPreferencesList)
        } else {
            setupAnonymousWorkflow(settingPreferencesList)
        }
    }

    /**
     * Calls super first, then passes every result, whatever its request code, to the location
     * requester. No request code is filtered in this activity.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        locationMixin.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Permission results follow the same pattern. super handles them first, and then the location
     * requester receives every result unfiltered.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        locationMixin.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
    /**
     * Loads the user's alert settings before building any rows, so a logged-in user sees an empty
     * list until both the GUID lookup and the request succeed. The steps run in order: capture
     * credentials, pick the rewards row, get a GUID, fetch alerts, publish them to alertSettings,
     * log an analytics event, then fill the RecyclerView. Any failure along that chain goes to a
     * combined error handler whose finish step calls onBackPressed.
     */
    private fun setupLoggedInWorkflow(preferenceItems: Array<SettingsItem>) {
        // Creates the Retrofit interface from the application's shared client. The cast requires
        // the running Application to be an AllPointRewardsApplication; any other class throws
        // ClassCastException here, before anything is loaded.
        settingsService =  (application as AllPointRewardsApplication).apiClient.retrofit.create(SettingsService::class.java)
        // A null email is replaced by an empty string here, and password gets the same treatment
        // below. buildAuthHeader receives these values unchanged.
        email = AppPreferences.getEmailId(this) ?: ""
        password = AppPreferences.getPassword(this) ?: ""

        val rewardsButtonItem: Array<ButtonItem>
        // Read once into a local, so both when branches compare the same value.
        val rewardsAccount = this.rewardsAccount

        // Card accounts get a row that opens RewardsAccountActivity, Tag accounts get a row that
        // opens RewardsTagActivity, and any other value gets an empty array. Each branch also
        // calls AppPreferences.isLoggedIn again, and a false result at this moment also gives the
        // empty array. Whatever is chosen is added between two spacers in the list below.
        when {
            rewardsAccount == RewardsAccount.Card && AppPreferences.isLoggedIn(this) ->
                rewardsButtonItem = arrayOf(ButtonItem(getString(R.string.rewards_account)) {
                    RewardsAccountActivity.startFrom(this)
                })
            rewardsAccount == RewardsAccount.Tag && AppPreferences.isLoggedIn(this) ->
                rewardsButtonItem = arrayOf(ButtonItem(getString(R.string.reward_tags)) { RewardsTagActivity.start(this) })
            else -> rewardsButtonItem = arrayOf()
        }

        // The Disposable is kept so onDestroy can cancel the load. The GUID is stored in
        // alertSettingsGuid as soon as it arrives, before the request is made, so the save in
        // onStop goes to the GUID used for loading. The request is wrapped by withConnectivity,
        // then by the loading callbacks. Results are observed on the main thread because the
        // success branch touches views.
        settingsLoad = locationMixin.askLocation()
                .toSingle()
                .flatMap { guid ->
                    alertSettingsGuid = guid
                    // The !! turns a null result from the service into a NullPointerException
                    // inside flatMap, which RxJava delivers to the error lambda of subscribe. The
                    // map turns a null list into an empty one and drops null elements. A reply of
                    // [A, null, B] becomes [A, B]. A null reply becomes an empty list, which still
                    // builds the screen, with all three toggles off.
                    withConnectivity(settingsService.getAlertSettings(buildAuthHeader(email, password), guid)!!.map { it.orEmpty().filterNotNull() })
                }
                .compose(wrapSingleWithCallbacks({
                    // Shows the loading bar; the safe call skips this if the layout has none.
                    // wrapSingleWithCallbacks decides when these two lambdas run. The observeOn
                    // below does not move them to the main thread, because observeOn only affects
                    // what follows it in the chain.
                    findViewById<ProgressBar>(R.id.loadingSettings)?.visibility = View.VISIBLE
                }, {
                    // Hides the loading bar again and pairs with the lambda above. GONE also
                    // removes the bar from layout, so the list can take its space.
                    findViewById<ProgressBar>(R.id.loadingSettings)?.visibility = View.GONE
                }))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Publishing the list here, before any rows are built, is what lets onStop
                    // save it. The toggle lambdas read this field rather than the local it, but
                    // both refer to the same list object, so a toggle changes exactly what onStop
                    // uploads.
                    alertSettings = it
                    val bundle = Bundle()
                    // Logged on every successful load, as Firebase Analytics' SELECT_CONTENT event
                    // with ScreenNames.settings as the content type. A failed load logs nothing.
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, ScreenNames.settings)
                    AllPointRewardsApplication.getInstance().firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)

                    // If the RecyclerView is missing, this block is skipped. alertSettings has
                    // already been set above, so onStop still uploads the loaded values.
                    findViewById<RecyclerView>(R.id.settings)?.let { recyclerView ->
                        val items = ArrayList<SettingsItem>()
                        // Section headers are upper-cased at runtime from string resources, using
                        // the default locale. Rows go to SettingsAdapter in the order they are
                        // added here, so reordering these add calls reorders the screen.
                        items.add(TextItem(getString(R.string.my_account).toUpperCase()))
                        // Opens the profile editor with the intent from createProfileEditIntent.
                        items.add(ButtonItem(getString(R.string.profile)) {
                            startActivity(createProfileEditIntent())
                        })
                        // When the account is neither Card nor Tag, the rewards array is empty,
                        // and this spacer and the next one end up next to each other.
                        items.add(SettingsSpacer())
                        items.addAll(rewardsButtonItem)
                        items.add(SettingsSpacer())
                        // Opens ChangePasswordActivity. The email and password fields are read
                        // only when this list is set up, so a change made there is not picked up
                        // by this instance's save in onStop.
                        items.add(ButtonItem(getString(R.string.change_password)) {

                            ChangePasswordActivity.start(this)
                        })
                        items.add(TextItem(getString(R.string.notifications).toUpperCase()))
                        // Each toggle starts from the status of the first AlertSettings whose
                        // title matches exactly, or false when none does. The change callback
                        // finds the element again in alertSettings and sets its status. The change
                        // stays in memory only until onStop uploads the list. If no element has
                        // the title, the switch still moves on screen but nothing is stored.
                        items.add(ToggleItem(getString(R.string.notifications),
                                getString(R.string.notifications_sub_text),
                                it.firstOrNull {
                                    // Matching is by title text, not by position, and is
                                    // case-sensitive. An element titled in lower case would not
                                    // match. If two elements share a title, only the first is read
                                    // and written.
                                    it.title == "Notifications"
                                }?.status ?: false,
                                { _, checked ->
                                    alertSettings?.let { it.firstOrNull { it.title == "Notifications" }?.status = checked }
                                }))
                        items.add(SettingsSpacer())
                        // Same read-and-write pattern as the notifications toggle, keyed on the
                        // title Email.
                        items.add(ToggleItem(getString(R.string.email),
                                getString(R.string.email_sub_text),
                                it.firstOrNull {
                                    it.title == "Email"
                                }?.status ?: false,
                                { _, checked ->
                                    alertSettings?.let { it.firstOrNull { it.title == "Email" }?.status = checked }
                                }))
                        items.add(SettingsSpacer())
                        // Same pattern again. The key Text Message includes its space and must
                        // equal the element's title exactly for the toggle to read or write it.
                        items.add(ToggleItem(getString(R.string.text_message),
                                getString(R.string.text_message_sub_text),
                                it.firstOrNull {
                                    it.title == "Text Message"
                                }?.status ?: false,
                                { _, checked ->
                                    alertSettings?.let { it.firstOrNull { it.title == "Text Message" }?.status = checked }
                                }))
                        // The anonymous list builds this section from the same rows in the same
                        // order: version label, about link, terms and help, with spacers between
                        // them.
                        items.add(TextItem(getString(R.string.about).toUpperCase()))
                        // A ButtonItem with no click lambda acts as a plain label. The version
                        // text is a literal in this file, and the anonymous list repeats the same
                        // literal, so both copies change together.
                        items.add(ButtonItem("v5.8.12"))
                        items.add(SettingsSpacer())
                        items.add(ButtonItem(getString(R.string.AboutLinkText)) {
                            // Opens the page named by the AboutLinkUrl resource, with an empty
                            // string as the third argument.
                            WebViewActivity.start(this, getString(R.string.AboutLinkUrl), "")
                        })
                        items.add(SettingsSpacer())
                        items.add(ButtonItem(getString(R.string.terms_and_conditions)) {
                            // This HTML is a Kotlin raw string passed as-is, with no trimIndent,
                            // so its leading spaces are part of the text. The web view collapses
                            // them as ordinary HTML whitespace. Entities such as &quot; are
                            // decoded by the web view, not by Kotlin. The "$50.00" text stays
                            // literal because a dollar sign followed by a digit does not start a
                            // template. Any added text with a dollar sign followed by a letter or
                            // a brace would be interpolated. The anonymous list carries an
                            // identical copy, so an edit here must be made there too.
                            WebViewActivity.loadData(this,
                                    data = """
<h1>Powered by Acme</h1>
<h2>Acme Rewards End Users License Agreement</h2>
<p>
    This is an agreement between you (&quot;YOU&quot;) AND ACME LOYALTY CORP, TOGETHER
    WITH ITS AFFILIATES AND SUBSIDIARIES (COLLECTIVELY, &quot;ACME,&quot; &quot;WE&quot; or
    &quot;US&quot;). Please read the following terms and conditions carefully. These terms, along
    with the Acme Rewards Privacy Policy discussed below, (together, these terms and the
    Privacy Policy are called the &quot;Terms&quot;), govern your access to and use of the Acme
    Rewards mobile application (the &quot;Application&quot;) and any related interactive and
    informational services made available to consumers (&quot;Services&quot;) on any media platform
    (together, the Application and Services are called the &quot;Program&quot;), and constitute a
    binding legal agreement between you, as a user of the Program, and Acme Rewards, the
    provider of the Program (the &quot;Agreement&quot;). Your access to and use of the Program
    requires your compliance with the Terms. By downloading the Application, or accessing and/or
    using any portion of the Program, you agree to be bound by this Agreement.
</p>
<h3>LICENSE</h3>
<p>
    Subject to your compliance with the Terms, you may download and install one (1) copy of the
    Application to your supported device, and access and use the Services, solely for your own
    personal and non&#8211;commercial use. You may not: (i) copy, modify or distribute the
    Application for any purpose; (ii) transfer, sublicense, lease, lend, rent or otherwise
    distribute the Application or the Services to anyone else; (iii) reverse&#8211;engineer,
    decompile or create derivative works of the Application or the Services; (iv) make the
    functionality of the Application or the Services available to multiple users through any means;
    (v) use multiple accounts per individual user per device; or (v) use the Application in any
    unlawful manner, for any unlawful purpose, or in any manner inconsistent with the Terms.
    Furthermore, you agree that you will NOT use the Application to:
</p>
<ol type="a">
    <li>
        upload, download, post, email, transmit, store or otherwise make available any content that
        is unlawful, harassing, threatening, harmful, tortious, defamatory, libelous, abusive,
        violent, obscene, vulgar, invasive of another's privacy, hateful, racially or ethnically
        offensive, or otherwise objectionable;
    </li>
    <li>stalk, harass, threaten or harm another;</li>
    <li>
        request personal or other information from a minor (any person under the age of 18 or such
        other age as local law defines as a minor) who is not personally known to you, including but
        not limited to any of the following: full name or last name, home address, zip/postal code,
        telephone number, picture, email address, or the names of the minor&rsquo;s school,
        church, athletic team or friends;
    </li>
    <li>
        pretend to be anyone, or any entity, you are not — you may not impersonate or misrepresent
        yourself as another person (including celebrities), entity, another Service participant, an
        Apple employee, or a civic or government leader, or otherwise misrepresent your affiliation
        with a person or entity, (Apple reserves the right to reject or block any nickname which
        could be deemed to be an impersonation or misrepresentation of your identity, or a
        misappropriation of another person&rsquo;s name or identity);
    </li>
    <li>
        plan or engage in any illegal activity; and/or gather and store personal information on any
        other users of the Service to be used in connection with any of the foregoing prohibited
        activities;
    </li>
</ol>
<p>
    No other licenses or rights are granted to you by implication or otherwise under any
    intellectual property rights owned or controlled by Acme Rewards or its licensors.
</p>
<h3>REGISTRATION</h3>
<p>
    In order to access certain features of the Services, you have to &quot;register&quot; (create a
    &quot;Profile&quot;). To create an Account, you must be at least 16 years of age or older at the
    time of registration, to participate in the Program. If you are younger than 18 years of age,
    then you need to ensure that your parents' consent to your using the Services and redeeming
    rewards. If you are 18 years of age or older, you may be eligible to view &quot;age
    restricted&quot; content. You have control over the age restricted content through settings in
    your profile. If you register, you will be asked to choose a user name and a password. You agree
    not to disclose your password to anyone else and that you will be solely responsible for any
    activities or actions taken under your Profile, whether or not authorized by you. Please notify
    us immediately of any unauthorized use of your password or your Account. We are not liable for
    any loss or damage from your failure to comply with these requirements. You agree that the
    information you provide us will be true, accurate, current and complete. By creating a Profile
    you consent to the use of: (i) electronic means to complete the Terms and to provide you with
    any notices given pursuant to the Terms; and (ii) electronic records to store information
    related to the Terms or your use of the Services.
</p>
<h3>TERMINATION</h3>
<p>
    Acme reserves the right, in its sole discretion, to terminate your access to the
    Application and the related services or any portion thereof at any time, without notice.
    Without limiting the foregoing, Acme shall have the right to immediately terminate or
    suspend any of your passwords or accounts without notice, in the event of any conduct by you or
    which Acme, in its sole discretion, considers to be unacceptable, or in the event of any
    breach by you of this Agreement.  Acme may investigate any reported violation of its
    policies and complaints, and take any appropriate action it deems appropriate at any time,
    including without limitation, suspension or termination of access and/or use of the Licensed
    Application.  Upon termination of the license, you shall cease all use of the Licensed
    Application, and destroy any and all copies, full or partial, of the Licensed Application.  In
    addition, Acme may, in its sole discretion and at any time, discontinue providing or limit
    access to the Services (defined below).
    <br/>
    <br/>
    Use of the Application is unauthorized in any jurisdiction that does not give effect to all
    provisions of this Agreement.  You agree that no joint venture, partnership, employment, or
    agency relationship exist between you and Acme as a result of this Agreement, or use of the
    Application.
</p>
<h3>DEALS AND REWARDS</h3>
<p>
    Discounts and rewards may be made available to you in a variety of ways from participating third
    party businesses(Partners). Terms and conditions for each Deal or Reward are communicated by the
    Partner in the Fine Print located on the individual Deal or Reward detail screen.
</p>
<h3>ALERTS</h3>
<p>
    As part of the Services we provide, you may receive push notifications, home screen alerts, text
    messages, emails or other types of messages directly sent to you outside or inside the
    Application (&quot;Push Messages&quot;). You have control over the Push Messages settings, and
    can opt in or out of these Push Messages through the Services or through the phone's operating
    system. Please be aware that messaging fees may apply depending on the message plan you have
    with your wireless carrier.
</p>
<h3>SERVICES; THIRD PARTY MATERIALS</h3>
<p>
    The Application may enable access to Acme' and third party services and web sites
    (collectively and individually, &quot;Services&quot;).  Use of the Services may require Internet
    access and you accept any additional terms of service thereto.  You must comply with any third
    party terms of agreement when using the Application or accessing such Services.
    <br/>
    <br/>
    You understand that by using any of the Services, you may encounter content that may be deemed
    offensive, indecent, or objectionable, which content may or may not be identified as having
    explicit language, and that the results of any search or entering of a particular URL may
    automatically and unintentionally generate links or references to objectionable material.
    Nevertheless, you agree to use the Services at your sole risk and that Acme shall not have
    any liability to you for content that may be found to be offensive, indecent, or objectionable.
    <br/>
    <br/>
    Certain Services may display, include or make available content, data, information, applications
    or materials from third parties (&quot;Third Party Materials&quot;) or provide links to certain
    third party web sites.  By using the Services, you acknowledge and agree that Acme is not
    responsible for examining or evaluating the content, accuracy, completeness, timeliness,
    validity, copyright compliance, legality, decency, quality or any other aspect of such Third
    Party Materials or web sites. Acme does not warrant or endorse and does not assume and will
    not have any liability or responsibility to you or any other person for any Services, Third
    Party Materials or web sites, or for any other materials, products, or services of third
    parties.  Third Party Materials and links to other web sites are provided solely as a
    convenience to you.   You bear all risks associated with your access and use of any Third Party
    Materials.  Further, links to Third Party Materials do not imply endorsement by or affiliation
    of Acme with any third party or any third party web site, products and/or services.
    <br/>
    <br/>
    Location data provided by any Services is for basic navigational purposes only and is not
    intended to be relied upon in situations where precise location information is needed or where
    erroneous, inaccurate or incomplete location data may lead to death, personal injury, property
    or environmental damage. Alerts and/or notification data provided by any Services is for
    convenience only and you understand that multiple factors including network availability may
    affect notification data delivery, which is not guaranteed.  Neither Acme, nor any of its
    content providers, guarantees the availability, accuracy, completeness, reliability, or
    timeliness location data or notification data displayed by any Services.  YOUR USE OF ANY
    LOCATION DATA FOR REAL TIME ROUTE GUIDANCE IS AT YOUR SOLE RISK.  LOCATION DATA MAY NOT BE
    ACCURATE.  The Services may also provide access to Google Inc. (&quot;Google&quot;)'s Maps
    program.  By using or accessing such Services, you agree to be bound by any of Google's
    applicable terms of use or service.
    <br/>
    <br/>
    You agree that Services contain proprietary content, information and material, that is protected
    by applicable intellectual property and other laws, including without limitation copyright and
    that you will not use such proprietary content, information or materials in any way whatsoever
    except for permitted use of the Services.  No portion of the Services may be reproduced in any
    form or by any means.  You agree not to modify, rent, lease, loan, sell, distribute, or create
    derivative works based on the Services, in any manner, and you shall not exploit the Services in
    any unauthorized way whatsoever, including but not limited to, by trespass or burdening network
    capacity. You further agree not to use the Services in any manner to harass, abuse, stalk,
    threaten, defame or otherwise infringe or violate the rights of any other party, and that
    Acme is not in any way responsible for any such use by you, nor for any harassing,
    threatening, defamatory, offensive or illegal messages or transmissions that you may receive as
    a result of using any of the Services.
    <br/>
    <br/>
    In addition, third party Services and Third Party Materials that may be accessed from, displayed
    on or linked to or from your device are not available in all languages or in all countries.
    Acme makes no representation that such Services and materials are appropriate or available
    for use in any particular location. To the extent you choose to access such Services or
    materials, you do so at your own initiative and are responsible for compliance with any
    applicable laws, including but not limited to applicable local laws. Acme, and its
    licensors, reserve the right to change, suspend, remove, or disable access to any Services at
    any time without notice. In no event will Acme be liable for the removal of or disabling of
    access to any such Services. Acme may also impose limits on the use of or access to certain
    Services, in any case and without notice or liability.
    <br/>
    <br/>
    You understand that Acme may offer integration of its own and/or with third party Services
    for your convenience.  Further, you understand that Acme is not affiliated with or
    otherwise sponsored by these third party services.  Acme makes no representation or
    warranty regarding, the activities, products and services of, updates to, or privacy practices
    of any third parties, which may differ from those of Acme.  The personal data you may
    choose to give to such third party Services are not covered by Acme' Privacy Policy.  Some
    third party companies may choose to share their personal data with Acme, in which case such
    data sharing shall be governed by that third party's privacy policy.  The personal data you may
    choose to give to Acme by means of downloading the Application or maintaining an account
    with Acme shall be governed by Acme' Privacy Policy.
</p>
<h3>SUBMISSIONS</h3>
<p>
    All comments or materials submitted by you to Acme, its affiliates, and licensors through
    the Services or Application, including without limitation, feedback, data, information,
    testimonials, images, reviews, questions, comments, ideas, suggestions, or concepts,
    know&#8211;how, techniques or methodologies contained within such content (collectively,
    &quot;User Content&quot;) shall be received and treated by Acme, its affiliates and
    licensors, on a non&#8211;confidential and unrestricted basis.  Further, by submitting such User
    Content, you hereby grant Acme a non&#8211;exclusive, royalty free, perpetual, irrevocable
    license to use, copy, reproduce, modify, display, perform, distribute, adapt, promote, publish,
    edit, and translate, in any medium now known or later developed, the User Content, for any
    purpose whatsoever, including without limitation, developing, marketing and selling products
    and/or services incorporating such User Content.  You agree that your User Content will not
    violate this Agreement or any third party rights, including without limitation, any
    confidentiality, copyright, trademark, privacy or other personal or intellectual property or
    proprietary right, and that your User Content will not cause injury to any person or entity, or
    contain libelous or otherwise unlawful, threatening, abusive or obscene material, viruses,
    commercial solicitations, or any form of &quot;spam.&quot;
</p>
<h3>NO WARRANTY</h3>
<p>
    EXCEPT WHERE EXPRESSLY PROVIDED OTHERWISE AND TO THE MAXIMUM EXTENT PERMITTED BY APPLICABLE LAW,
    THE APPLICATION IS PROVIDED ON AN &quot;AS IS&quot; AND &quot;AS AVAILABLE&quot; BASIS, WITH ALL
    FAULTS AND WITHOUT WARRANTY OF ANY KIND.  ACME EXPRESSLY DISCLAIMS ALL WARRANTIES OF ANY
    KIND, WHETHER EXPRESS OR IMPLIED, INCLUDING WITHOUT LIMITATION, ALL IMPLIED WARRANTIES OF
    MERCHANTABILITY, OF SATISFACTORY QUALITY, OF FITNESS FOR A PARTICULAR PURPOSE, OF ACCURACY, OF
    QUIET ENJOYMENT, AND OF NONINFRINGEMENT OF THIRD&#8211;PARTY RIGHTS.  FURTHER, ACME MAKES
    NO WARRANTY THAT: (A) THE APPLICATION WILL MEET YOUR REQUIREMENTS; (B) THE APPLICATION WILL BE
    AVAILABLE ON AN UNINTERRUPTED, TIMELY, SECURE, OR ERROR&#8211;FREE BASIS; (C) THE RESULTS THAT
    MAY BE OBTAINED FROM USE OF THE APPLICATION WILL BE ACCURATE, TIMELY, OR RELIABLE; (D) THE
    QUALITY OF THE APPLICATION WILL MEET YOUR EXPECTATIONS; OR (E) DEFECTS IN THE APPLICATION WILL
    BE CORRECTED.  ANY SERVICES, SOFTWARE OR CONTENT ACCESSED, USED, DOWNLOADED OR OTHERWISE
    OBTAINED ON OR THROUGH THE APPLICATION IS USED BY YOU AT YOUR OWN RISK.  ACME SHALL HAVE NO
    RESPONSIBILITY OR LIABILITY FOR ANY DAMAGE TO YOUR COMPUTER SYSTEM OR LOSS OF DATA THAT RESULTS
    FROM USE OF THE LICENSED APPLICATION.  NO ORAL OR WRITTEN INFORMATION OR ADVICE GIVEN BY
    ACME OR ITS AUTHORIZED REPRESENTATIVE SHALL CREATE A WARRANTY.  SHOULD THE APPLICATION
    PROVE DEFECTIVE, YOU ASSUME THE ENTIRE COST OF ALL NECESSARY SERVICING, REPAIR, OR CORRECTION.
    YOU FURTHER ACKNOWLEDGE THAT NEITHER APPLE NOR ACME HAS ANY OBLIGATION WHATSOEVER TO
    FURNISH ANY MAINTENANCE AND SUPPORT SERVICES WITH RESPECT TO THE LICENSED APPLICATION.
</p>
<h3>LIMITATION OF LIABILITY</h3>
<p>
    TO THE EXTENT NOT PROHIBITED BY LAW, IN NO EVENT SHALL ACME BE LIABLE FOR ANY INCIDENTAL,
    SPECIAL, INDIRECT OR CONSEQUENTIAL DAMAGES WHATSOEVER, INCLUDING, WITHOUT LIMITATION, DAMAGES
    FOR LOSS OF PROFITS, LOSS OF DATA, BUSINESS INTERRUPTION OR ANY OTHER COMMERCIAL DAMAGES OR
    LOSSES, OR PERSONAL INJURY, ARISING OUT OF OR RELATED TO YOUR ACCESS TO, USE OR INABILITY TO USE
    THE APPLICATION OR SERVICES, HOWEVER CAUSED, REGARDLESS OF THE THEORY OF LIABILITY (CONTRACT,
    TORT OR OTHERWISE) AND EVEN IF ACME HAS BEEN ADVISED OF THE POSSIBILITY OF SUCH DAMAGES OR
    LOSSES.  In no event shall Acme' total liability to you for all damages (other than as may
    be required by applicable law in cases involving personal injury) exceed the amount of fifty
    dollars ($50.00). The foregoing limitations will apply even if the above stated remedy
    fails of its essential purpose.  Without limiting the generality of the foregoing, you
    acknowledge that Acme, not Apple, is responsible for addressing any claims relating to the
    Application and your use or possession of the Licensed Application, including without
    limitation: (i) product liability claims; (ii) any claim that the Application fails to conform
    to any applicable legal or regulatory requirement; and (iii) claims arising under consumer
    protection or similar legislation.
</p>
<h3>LIMITATIONS</h3>
<p>
    SOME JURISDICTIONS DO NOT ALLOW THE EXCLUSION OF IMPLIED WARRANTIES OR LIMITATIONS ON APPLICABLE
    STATUTORY RIGHTS OF A CONSUMER, FOR THE LIMITATION OF LIABILITY FOR PERSONAL INJURY, OR THE
    DISCLAIMER OR EXCLUSION OF CERTAIN LIABILITIES, SO THE ABOVE LIMITATIONS MAY NOT APPLY TO YOU.
    IF ANY DISCLAIMERS, EXCLUSIONS, OR LIMITATIONS SET FORTH IN THESE TERMS OF USE ARE HELD TO BE
    LEGALLY INVALID, THEY SHALL ONLY APPLY TO THE EXTENT OF THEIR VALIDITY; FURTHER, ALL OTHER TERMS
    AND CONDITIONS SHALL APPLY AND REMAIN IN FULL FORCE AND EFFECT.
    <br/>
    <br/>
    You may not use or otherwise export or re&#8211;export the Application except as authorized by
    United States law and the laws of the jurisdiction in which the Application was obtained.  In
    particular, but without limitation, the Application may not be exported or re&#8211;exported (a)
    into any U.S. embargoed countries, or countries that have been designated by the U.S. Government
    as a &quot;terrorist supporting&quot; country, or (b) to anyone on the U.S. Treasury
    Department's list of Specially Designated Nationals or the U.S. Department of Commerce Denied
    Person's List or Entity List.  By using the Licensed Application, you represent and warrant that
    you are not located in any such country or on any such list. You also agree that you will not
    use these products for any purposes prohibited by United States law, including, without
    limitation, the development, design, manufacture or production of nuclear, missiles, or chemical
    or biological weapons.
    <br/>
    <br/>
    The Application and related documentation are &quot;Commercial Items&quot;, as that term is
    defined at 48 C.F.R. § 2.101, consisting of &quot;Commercial Computer Software&quot; and
    &quot;Commercial Computer Software Documentation&quot;, as such terms are used in 48 C.F.R. §
    12.212 or 48 C.F.R. § 227.7202, as applicable. Consistent with 48 C.F.R. § 12.212 or 48 C.F.R. §
    227.7202&#8211;1 through 227.7202&#8211;4, as applicable, the Commercial Computer Software and
    Commercial Computer Software Documentation are being licensed to U.S. Government end users (a)
    only as Commercial Items and (b) with only those rights as are granted to all other end users
    pursuant to the terms and conditions herein. Unpublished&#8211;rights reserved under the
    copyright laws of the United States.
    <br/>
    <br/>
    This Agreement is governed by and construed in accordance with the laws of the Commonwealth of
    Virginia, without regard to its conflict of law principles. Regardless of where you access or
    use the Licensed Application, you agree that any action at law or in equity arising out of or
    relating to this Agreement shall be filed and adjudicated only in the federal or state courts
    located in Exampleville, Virginia, and you hereby irrevocably and unconditionally consent and submit
    to the exclusive jurisdiction and venue of such courts over any suit, action, or proceedings
    arising out of this Agreement.  Your use of the Application may also be subject to other local,
    state, national, or international laws.
    <br/>
    <br/>
    Copyrights and Trademarks. Except where otherwise specified, the contents of the Application are
    Copyright &#169; 2011 Acme Loyalty Corp.  All Rights Reserved. The Acme and
    Acme Loyalty Corp names, marks, and logos are trademarks of Acme Loyalty
    Corp. You may not use or frame any Acme name, trademark, logo or other proprietary
    materials or content, without Acme' prior written consent.   All other trademarks, logos
    and service marks are the property of their respective owners.   You acknowledge that, in the
    event of any third party claim that the Application or your use or possession of the Application
    infringes a third party's intellectual property rights, Acme, not Apple, will solely be
    responsible for the investigation, defense, settlement and discharge of any such intellectual
    property infringement claim.
    <br/>
    <br/>
    The contents of the Application are subject to protection under U.S. and foreign copyright laws.
    You are not permitted to use the copyrighted content outside of the normal functions of the
    Application without the prior written consent of Acme.
    <br/>
    <br/>
    Please direct any questions or comments to Acme in the form of an email to:
    <a href="mailto:support@acme.example">support@acme.example</a>
    or by mail at:
    <br/>
    <br/>
    Acme Loyalty Corp
    <br/>
    100 Example Street, Suite 1.
    <br/>
    Exampleville, VA 00000
    <br/>
    Attn: Legal Dept
</p>
<p>
    Indemnity. You agree to defend, indemnify and hold Acme and its officers, directors,
    employees, agents and affiliates harmless from any and all claims, proceedings, damages,
    injuries, liabilities, losses, costs and expenses (including reasonable attorneys' fees and
    litigation expenses), arising out of or relating to your use of the Licensed Application or your
    violation of this Agreement.
</p>
<p>
    Third Party Beneficiary. You acknowledge and agree that Apple and Apple's subsidiaries, are
    third party beneficiaries of this Agreement, and that, upon your acceptance of these terms and
    conditions, Apple will have the right (and will be deemed to have accepted the right) to enforce
    this Agreement against you as a third party beneficiary thereof.
</p>
<p>Exhibit A</p>
<p>PRIVACY POLICY</p>
<p>
    Acme considers protecting your personal data very important, and has developed this Privacy
    Policy describing Acme' data collection policies and practices. You may choose to set up an
    account with Acme by means provided in the Licensed Application. By using the Licensed
    Application, or voluntarily sharing personally identifiable information by setting up an account
    or accessing the Services, you agree to the Privacy Policy. IF YOU DO NOT AGREE TO THIS PRIVACY
    POLICY, PLEASE DO NOT USE OR DOWNLOAD THE SERVICES OR LICENSED APPLICATION. Acme may revise
    this Privacy Policy at any time. If Acme decides to revise this Privacy Policy, Acme
    will make reasonable efforts to post the changes to this Privacy Policy on its Sites or in the
    Licensed Application so that you are aware of the change(s). Any changes will be effective upon
    posting as revised, and your continued use of the Licensed Application following the posting
    will constitute your acceptance of the Privacy Policy as revised. The Licensed Application may
    contain links to third&#8211;party web sites, products and services. This Privacy Policy only
    applies to the Licensed Applications, our Sites and our collection and use of your information.
    The linked web sites, products and services of third parties, and their collection and use of
    your information, are governed by the privacy policies of such third parties. We encourage you
    to learn about the privacy practices of those third parties.
</p>
<ol>
    <li>
        Collection of Personal Information. We do not require you to provide us with personally
        identifiable information in order to use the Licensed Application. However, if you choose to
        participate in certain activities offered through the Licensed Application, such as
        accessing rewards, or creating an account with us, we may ask you to provide us with what is
        generally called "personally identifiable" information (such as your name, email address,
        postal mailing address, and home/mobile telephone number, etc.). In addition, you may have
        the option of providing us with certain demographic information about yourself or your
        household (such as age, gender, date of birth, household income, and interests)
        (collectively, all such personally identifiable information "Personal Information"), and you
        will have the ability to check the type of promotional communications you wish to receive
        from us and the manner or medium in which you wish to receive them. There may be other
        occasions not specifically identified in this Privacy Policy when we may ask you to provide
        us with Personal Information. However, it will always be your decision whether to provide us
        with your Personal Information, and you can always opt out of receiving promotional
        communications from us as detailed in this Privacy Policy. In some cases, if you decline to
        share such information with us, then we may not be able to provide you with certain
        Services. There are different ways in which we may collect information when you use the
        Licensed Application, including without limitation when you:
        <ul>
            <li>Use the Licensed Application to search for rewards and/or deals.</li>
            <li>View, share, or redeem rewards and/or deals.</li>
            <li>Create an account with us.</li>
            <li>
                Search for and check in at places or locations through the Licensed Application.
            </li>
            <li>Participate in certain programs, offers and promotions.</li>
            <li>Accumulate and distribute reward points through your account.</li>
        </ul>
    </li>
</ol>
<ol>
    <li>
        Automatically Collected Information: When you use the Licensed Application or open one of
        our emails, we use technology to automatically collect non&#8211;personally identifiable
        information including:
        <ul>
            <li>Reward and deal activity (including requesting and claiming).</li>
            <li>Search activity (including finding locations and getting directions).</li>
            <li>Application activity (such as searches performed and features accessed).</li>
            <li>
                The dates and times that you use the Licensed Application or log in to your account.
            </li>
        </ul>
    </li>
</ol>
<ol>
    <li>
        Favorites: If you use the rewards section of the Licensed Application, we will collect and
        store the items that you claim, which locations are favorites, and your ratings for each
        location, if any. We may also use that information to serve you tailored advertising, deals
        or other content. We may from time to time share this information with our affiliates who
        provide rewards through the Licensed Application.
    </li>
    <li>
        Location Information: Use of the Licensed Application may include location&#8211;based
        services. If you use those services, we may receive information about your location which we
        may use to send you geographically relevant promotions or advertisements. You will have the
        ability to turn off the location connection on your device according to your wireless device
        and carrier settings. The Licensed Application may also provide access to Google Maps
        API(s). By accessing Google Maps or other related Services, you agree to be bound by
        Google's privacy policy, which is hereby incorporated by reference, currently available at:
        http://www.google.com/privacy.html), as amended by Google from time to time.
    </li>
    <li>
        Analytic Tools: We may use tools to better understand who is using the Licensed Application
        and how they are using it. These track information such as time of use, web sites, rewards,
        deals and advertisements visited, and time spent on each advertisement. We use this
        information to manage and improve the Licensed Application and service contracts with our
        vendors. We do not use such tools to collect or send device data to any third parties.
    </li>
    <li>
        Email Information. We may place email links, tools and forms in the Licensed Application to
        allow you to contact us or our vendors directly. The Personal Information you provide in
        these links and forms, if any, is used to respond directly to your questions or comments. We
        may also file your comments to improve our Sites, the Licensed Application, products, or
        process, or review and discard the Personal Information. All information, other than the
        Personal Information that you send to Acme using these email links, tools or forms,
        will not be considered or treated as confidential information. Do not send us any
        information, ideas, suggestions, proposals, or comments that you consider confidential or
        that you want to be treated as confidential.
    </li>
    <li>
        Use of Your Personal Information. We use Personal Information to respond to your inquiries,
        improve our marketing and promotional efforts, to analyze the Licensed Application and
        service offers, and to customize our Sites, Services and the Licensed Application. We may
        use Personal Information to deliver information to you and to contact you regarding
        administrative notices. We may also use Personal Information to resolve disputes and
        troubleshoot problems. We may also use Personal Information and other collected information
        as follows.
    </li>
</ol>
<ul>
    <li>
        Operate, maintain, deliver, and communicate with you about the rewards, deals,
        advertisements, content, and promotional offerings found through use of the Licensed
        Application.
    </li>
    <li>Manage and store rewards information.</li>
    <li>Monitor the effectiveness of marketing campaigns.</li>
    <li>Aggregate usage metrics.</li>
    <li>Improve the way the Licensed Application works and looks.</li>
    <li>Improve our marketing and promotional efforts.</li>
    <li>Provide you with custom, personalized reward promotions and advertisements.</li>
    <li>Notify you if you win a sweepstakes.</li>
    <li>Send you messages relating to use of the Licensed Application.</li>
    <li>
        For other non&#8211;marketing or administrative purposes (such as customer service
        purposes).
    </li>
</ul>
<p>
    Acme may provide services for the Licensed Application through contractual arrangements
    with affiliates, service providers, partners and other third parties ("Service Partners").
    Acme and its Service Partners use your Personal Information to operate and deliver their
    products and services. Unless otherwise agreed by you in a separate agreement, Acme'
    Service Partners may not use your Personal Information to inform you of other products or
    services available from those Service Partners. If you access email or text communications from
    us via a wireless device, you understand that your wireless carrier's standard rates apply to
    these messages, and that you may change your mind at any time and elect to not receive such
    messages. You also represent that you are the owner or authorized user of the wireless device on
    which the messages may be received, and that you understand and are authorized to approve the
    applicable charges.
</p>
<ol>
    <li>
        Marketing Affliates: From time to time we share Personal Information with our affiliates or
        for their marketing or promotional uses. If you choose to participate in the rewards
        program, then we will share the information you provide with the advertiser who provided the
        reward or deal. Also, you may be given the option to register with a rewards or promotional
        program of one of our affiliates, or sign up for an affiliate's newsletter. Acme does
        not rent, sell, or share Personal Information about you with non&#8211;affiliated companies
        without your consent or unless we have a good faith belief that access, use, preservation,
        or disclosure is reasonably necessary to: (a) satisfy any law, regulation, legal process or
        enforceable governmental request, (b) enforce any applicable Terms of Use or agreements
        (including investigation of potential violations thereof), or (c) detect, prevent or
        otherwise address fraud, security, or technical issues.
    </li>
    <li>
        Non&#8211;Personally Identifiable Information: We may share non&#8211;personally
        identifiable information with our affiliates when you interact with our promotional content
        on their web sites. An affiliate may match the non&#8211;personally identifiable information
        we provide with Personal Information you have previously provided to that affiliate. We also
        may share such non&#8211;personally identifiable information with third&#8211;party ad
        servers, ad networks, and data exchanges ("Ad Partners") so that they can tailor their
        advertisements to your apparent interests and deliver those advertisements to you while you
        are either using the Licensed Application or on third&#8211;party web sites. However, we do
        not share Personal Information with Ad Partners, and we do not permit Ad Partners to collect
        Personal Information about you from the Licensed Application.
    </li>
    <li>
        Exceptions: We may disclose Personal Information about you if required to do so by law or in
        the good&#8211;faith belief that such action is necessary to comply with local, state, or
        federal laws or to respond to a court order, judicial or other governmental subpoena or
        warrant, or in the event of bankruptcy proceedings. We also reserve the right to share
        information that we believe, in good faith, is appropriate or necessary to take precautions
        against liability, protect us or our affiliates from fraudulent, abusive, or unlawful uses,
        investigate and defend ourselves against any third&#8211;party claims or allegations, assist
        government enforcement agencies, protect the security or integrity of the Licensed
        Application, and to protect our rights, property, or safety and those of our affiliates and
        others.
    </li>
    <li>
        Opt&#8211;Out Policy. If you sign up for an account with us, you may modify, correct, or
        delete your Personal Information and preferences at any time by going to your "Profile"
        section in the Licensed Application or by contacting us. To protect your privacy and
        security, we require you to enter your email address and password before allowing access to
        your Profile. If you no longer wish to receive email or text alerts and other special offers
        from us you can opt&#8211;out by either following the instructions included in each email or
        text, changing your preferences in your Profile, or by contacting us. If you cease to
        consent or affirmatively revoke consent for our collection of Personal Information as
        detailed in this Privacy Policy, we will take reasonably prompt steps to cease all such use.
        Please note we do not control communications between you and affiliates or other third
        parties. Please refer to such third party in order to determine their opt&#8211;out
        procedures.
    </li>
    <li>
        Access and Integrity of Stored Personal Information. The Personal Information you provide to
        Acme during use of the Licensed Application is shown in your account settings. You can
        help Acme maintain the accuracy of your information by updating your account settings
        any time your Personal Information changes. If you wish to delete the Personal Information
        that you have provided, subject to your understanding that certain deletions may affect our
        ability to provide the Acme services you have requested, please send us an email at:
        <a href="mailto:support@acme.example">support@acme.example</a>.
    </li>
    <li>
        Links. Use of the Licensed Application may include links to other applications or sites.
        This Privacy Policy applies to the Licensed Application only. Any information you submit to
        linked sites or other applications will be subject to the privacy policies of those sites or
        applications, if any. You should review those policies carefully before providing any
        information to these linked sites or applications.
    </li>
    <li>
        Security. Acme undertakes reasonable and appropriate steps to protect Personal
        Information from unauthorized or accidental access, disclosure, misuse or processing, or
        from alteration, destruction, or loss. However, as no security measures are perfect or
        impenetrable, we cannot guarantee the security of any information you transmit to us.
    </li>
    <li>
        Children's Privacy Protecting the privacy of young children is especially important. For
        that reason, we do not knowingly collect or maintain information from persons under 13 years
        of age, and no part of the Licensed Application is structured to attract anyone under 13. If
        you are under 13 years of age, please do not use or access the Licensed Application at any
        time or in any manner. If we learn that Personal Information of persons under 13 years of
        age has been collected through the Licensed Application without verified parental consent,
        then we will take the appropriate steps to delete this information.
    </li>
    <li>
        Special Note to International Users The Licensed Application is hosted in the United States
        and is intended for and directed to users in the U.S. If you are a consumer using the
        Licensed Application from the European Union, Asia, or any other region with laws or
        regulations governing personal data collection, use, and disclosure that differ from U.S.
        laws, please be advised that through your continued use of the Licensed Application, which
        are governed by U.S. law and this Privacy Policy, you are transferring your personal
        information to the U.S., and you consent to that transfer.
    </li>
    <li>
        Notice of Privacy Rights to California Residents CALIFORNIA USERS: YOUR CALIFORNIA PRIVACY
        RIGHTS For residents of California Only. Section 1798.83 of the California Civil Code
        requires select businesses to disclose policies relating to the sharing of certain
        categories of customers' personal information with third&#8211;parties. Those businesses are
        required to accept such requests from customers but are only required to honor one request
        per calendar year. Businesses have thirty (30) days to respond to each inquiry. Each
        inquiring customer will receive an explanation of the categories of customer information
        shared and the names and addresses of the third&#8211;party businesses. In limited
        circumstances, customers' failure to submit requests in the manner specified will not
        require a response from the business. If you are a current California resident and have
        provided your Personal Information to Acme, you may request such disclosure from
        Acme by sending correspondence noting your name, address, and email address. You must
        also include a request that Acme provide such disclosure to you by using the following
        or similar verbiage: "I request that Acme provide its third&#8211;party information
        sharing disclosures required by section 1798.83 of the California Civil Code." The request
        may be made by email or standard email to the address found below.
    </li>
    <li>Contact Information. If you have any questions or complaints regarding how your Personal
    Information is treated under this Privacy Policy or generally about the implementation of the
    principles of this policy, we encourage you to first contact us by email at:
    <a href="mailto:support@acme.example">support@acme.example</a> or by mail at:
    </li>
</ol>
<p>
    Acme Loyalty Corp
    <br/>
    100 Example Street, Suite 1.
    <br/>
    Exampleville, VA 00000
    <br/>
    Attn: Privacy
</p>
""",
                                    title = ""
                            )
                        })
                        items.add(SettingsSpacer())
                        // Opens HelpActivity. This row does not depend on the loaded alert
                        // settings.
                        items.add(ButtonItem(getString(R.string.help)) {
                            HelpActivity.start(this)
                        })
                        items.add(TextItem(getString(R.string.feedback).toUpperCase()))
                        items.add(ButtonItem(getString(R.string.rate_our_app)) {
                            // Opens the market_url resource with an ACTION_VIEW intent, leaving
                            // the choice of handling app to the system.
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.market_url))))
                        })
                        items.add(SettingsSpacer())
                        // Only logged-in users get this row. The anonymous feedback section has
                        // the rate row only.
                        items.add(ButtonItem(getString(R.string.send_us_feedback)) {
                            startActivity(Intent(this, FeedbackActivity::class.java))
                        })
                        items.add(TextItem(getString(R.string.share).toUpperCase()))
                        items.add(ButtonItem(getString(R.string.tell_a_friend)) {
                            // A new ShareHelper is created on every click and given this activity
                            // to send the invite from.
                            ShareHelper().shareInvite(this)
                        })
                        // The distance-unit rows from onCreate go after the share section and
                        // before the log out section. With the feature off, this adds nothing.
                        items.addAll(preferenceItems)
                        items.add(TextItem(getString(R.string.log_out).toUpperCase()))
                        // The label joins the log_out_as string and the email currently stored in
                        // AppPreferences with a single space. It reads the preference again rather
                        // than using the captured email field.
                        items.add(ButtonItem("${getString(R.string.log_out_as)} ${AppPreferences
                                .getEmailId(this)}") {
                            // Logging out needs confirmation. The positive button calls
                            // performLogOut. Cancel passes a null listener, so the dialog just
                            // closes and nothing changes.
                            AlertDialog.Builder(this)
                                    .setMessage(getString(R.string.are_you_sure_you_want_to_log_out))
                                    .setPositiveButton(R.string.yes, { _, _ ->
                                        performLogOut()
                                    })
                                    .setNegativeButton(R.string.cancel, null)
                                    .show()
                        })
                        // The adapter is set once, after every row exists. The toggles change
                        // alertSettings rather than the adapter's items, so no refresh of the list
                        // follows a toggle.
                        recyclerView.adapter = SettingsAdapter(this, items)
                    }
                }, { error ->
                    val handleError = createCombinedErrorHandler(finishBlock = { onBackPressed() })
                    // The error goes to the handler built by createCombinedErrorHandler, whose
                    // finish block calls onBackPressed. That leaves the screen when the drawer is
                    // closed. If the drawer is open, it only closes the drawer, leaving this
                    // screen without rows, and the load is not started again. alertSettings stays
                    // null, so onStop saves nothing.
                    Some(error).getOrNull()?.let { handleError(it) } ?: None
                })
    }

    /**
     * Builds the list for users who are not logged in, synchronously and with no network call
     * before the rows appear. It never touches settingsService, email, password or the alert
     * fields. In place of profile, rewards, password, the alert toggles, the feedback form and log
     * out, it offers a single sign-up-or-log-in row.
     */
    private fun setupAnonymousWorkflow(preferenceItems: Array<SettingsItem>) {
        findViewById<RecyclerView>(R.id.settings)?.let { recyclerView ->
            val items = ArrayList<SettingsItem>()
            // Unlike the logged-in list, this header and the feedback header further down are
            // added without toUpperCase, so they show the resource text as written.
            items.add(TextItem(getString(R.string.my_account)))
            items.add(ButtonItem(getString(R.string.sign_up_or_log_in)) {
                // The dashboard intent is passed to createRegisterIntentWithSkip, and the intent
                // that function returns is the one started.
                val intent = createRegisterIntentWithSkip(Intent(this,
                        MyDashboardScreen::class.java))

                startActivity(intent)
                // Called right after startActivity, so the custom enter and fade-out animations
                // replace the default transition for this launch only.
                overridePendingTransition(R.anim.check_in_enter, R.anim.fade_out)
            })
            items.add(TextItem(getString(R.string.about).toUpperCase()))
            items.add(ButtonItem("v5.8.12"))
            items.add(SettingsSpacer())
            items.add(ButtonItem(getString(R.string.AboutLinkText)) {
                WebViewActivity.start(this, getString(R.string.AboutLinkUrl), "")
            })
            items.add(SettingsSpacer())
            items.add(ButtonItem(getString(R.string.terms_and_conditions)) {
                // Same loadData call and markup as the logged-in list, with an empty title. The
                // comment on that copy explains how the raw string is read.
                WebViewActivity.loadData(this,
                        data = """
<h1>Powered by Acme</h1>
<h2>Acme Rewards End Users License Agreement</h2>
<p>
    This is an agreement between you (&quot;YOU&quot;) AND ACME LOYALTY CORP, TOGETHER
    WITH ITS AFFILIATES AND SUBSIDIARIES (COLLECTIVELY, &quot;ACME,&quot; &quot;WE&quot; or
    &quot;US&quot;). Please read the following terms and conditions carefully. These terms, along
    with the Acme Rewards Privacy Policy discussed below, (together, these terms and the
    Privacy Policy are called the &quot;Terms&quot;), govern your access to and use of the Acme
    Rewards mobile application (the &quot;Application&quot;) and any related interactive and
    informational services made available to consumers (&quot;Services&quot;) on any media platform
    (together, the Application and Services are called the &quot;Program&quot;), and constitute a
    binding legal agreement between you, as a user of the Program, and Acme Rewards, the
    provider of the Program (the &quot;Agreement&quot;). Your access to and use of the Program
    requires your compliance with the Terms. By downloading the Application, or accessing and/or
    using any portion of the Program, you agree to be bound by this Agreement.
</p>
<h3>LICENSE</h3>
<p>
    Subject to your compliance with the Terms, you may download and install one (1) copy of the
    Application to your supported device, and access and use the Services, solely for your own
    personal and non&#8211;commercial use. You may not: (i) copy, modify or distribute the
    Application for any purpose; (ii) transfer, sublicense, lease, lend, rent or otherwise
    distribute the Application or the Services to anyone else; (iii) reverse&#8211;engineer,
    decompile or create derivative works of the Application or the Services; (iv) make the
    functionality of the Application or the Services available to multiple users through any means;
    (v) use multiple accounts per individual user per device; or (v) use the Application in any
    unlawful manner, for any unlawful purpose, or in any manner inconsistent with the Terms.
    Furthermore, you agree that you will NOT use the Application to:
</p>
<ol type="a">
    <li>
        upload, download, post, email, transmit, store or otherwise make available any content that
        is unlawful, harassing, threatening, harmful, tortious, defamatory, libelous, abusive,
        violent, obscene, vulgar, invasive of another's privacy, hateful, racially or ethnically
        offensive, or otherwise objectionable;
    </li>
    <li>stalk, harass, threaten or harm another;</li>
    <li>
        request personal or other information from a minor (any person under the age of 18 or such
        other age as local law defines as a minor) who is not personally known to you, including but
        not limited to any of the following: full name or last name, home address, zip/postal code,
        telephone number, picture, email address, or the names of the minor&rsquo;s school,
        church, athletic team or friends;
    </li>
    <li>
        pretend to be anyone, or any entity, you are not — you may not impersonate or misrepresent
        yourself as another person (including celebrities), entity, another Service participant, an
        Apple employee, or a civic or government leader, or otherwise misrepresent your affiliation
        with a person or entity, (Apple reserves the right to reject or block any nickname which
        could be deemed to be an impersonation or misrepresentation of your identity, or a
        misappropriation of another person&rsquo;s name or identity);
    </li>
    <li>
        plan or engage in any illegal activity; and/or gather and store personal information on any
        other users of the Service to be used in connection with any of the foregoing prohibited
        activities;
    </li>
</ol>
<p>
    No other licenses or rights are granted to you by implication or otherwise under any
    intellectual property rights owned or controlled by Acme Rewards or its licensors.
</p>
<h3>REGISTRATION</h3>
<p>
    In order to access certain features of the Services, you have to &quot;register&quot; (create a
    &quot;Profile&quot;). To create an Account, you must be at least 16 years of age or older at the
    time of registration, to participate in the Program. If you are younger than 18 years of age,
    then you need to ensure that your parents' consent to your using the Services and redeeming
    rewards. If you are 18 years of age or older, you may be eligible to view &quot;age
    restricted&quot; content. You have control over the age restricted content through settings in
    your profile. If you register, you will be asked to choose a user name and a password. You agree
    not to disclose your password to anyone else and that you will be solely responsible for any
    activities or actions taken under your Profile, whether or not authorized by you. Please notify
    us immediately of any unauthorized use of your password or your Account. We are not liable for
    any loss or damage from your failure to comply with these requirements. You agree that the
    information you provide us will be true, accurate, current and complete. By creating a Profile
    you consent to the use of: (i) electronic means to complete the Terms and to provide you with
    any notices given pursuant to the Terms; and (ii) electronic records to store information
    related to the Terms or your use of the Services.
</p>
<h3>TERMINATION</h3>
<p>
    Acme reserves the right, in its sole discretion, to terminate your access to the
    Application and the related services or any portion thereof at any time, without notice.
    Without limiting the foregoing, Acme shall have the right to immediately terminate or
    suspend any of your passwords or accounts without notice, in the event of any conduct by you or
    which Acme, in its sole discretion, considers to be unacceptable, or in the event of any
    breach by you of this Agreement.  Acme may investigate any reported violation of its
    policies and complaints, and take any appropriate action it deems appropriate at any time,
    including without limitation, suspension or termination of access and/or use of the Licensed
    Application.  Upon termination of the license, you shall cease all use of the Licensed
    Application, and destroy any and all copies, full or partial, of the Licensed Application.  In
    addition, Acme may, in its sole discretion and at any time, discontinue providing or limit
    access to the Services (defined below).
    <br/>
    <br/>
    Use of the Application is unauthorized in any jurisdiction that does not give effect to all
    provisions of this Agreement.  You agree that no joint venture, partnership, employment, or
    agency relationship exist between you and Acme as a result of this Agreement, or use of the
    Application.
</p>
<h3>DEALS AND REWARDS</h3>
<p>
    Discounts and rewards may be made available to you in a variety of ways from participating third
    party businesses(Partners). Terms and conditions for each Deal or Reward are communicated by the
    Partner in the Fine Print located on the individual Deal or Reward detail screen.
</p>
<h3>ALERTS</h3>
<p>
    As part of the Services we provide, you may receive push notifications, home screen alerts, text
    messages, emails or other types of messages directly sent to you outside or inside the
    Application (&quot;Push Messages&quot;). You have control over the Push Messages settings, and
    can opt in or out of these Push Messages through the Services or through the phone's operating
    system. Please be aware that messaging fees may apply depending on the message plan you have
    with your wireless carrier.
</p>
<h3>SERVICES; THIRD PARTY MATERIALS</h3>
<p>
    The Application may enable access to Acme' and third party services and web sites
    (collectively and individually, &quot;Services&quot;).  Use of the Services may require Internet
    access and you accept any additional terms of service thereto.  You must comply with any third
    party terms of agreement when using the Application or accessing such Services.
    <br/>
    <br/>
    You understand that by using any of the Services, you may encounter content that may be deemed
    offensive, indecent, or objectionable, which content may or may not be identified as having
    explicit language, and that the results of any search or entering of a particular URL may
    automatically and unintentionally generate links or references to objectionable material.
    Nevertheless, you agree to use the Services at your sole risk and that Acme shall not have
    any liability to you for content that may be found to be offensive, indecent, or objectionable.
    <br/>
    <br/>
    Certain Services may display, include or make available content, data, information, applications
    or materials from third parties (&quot;Third Party Materials&quot;) or provide links to certain
    third party web sites.  By using the Services, you acknowledge and agree that Acme is not
    responsible for examining or evaluating the content, accuracy, completeness, timeliness,
    validity, copyright compliance, legality, decency, quality or any other aspect of such Third
    Party Materials or web sites. Acme does not warrant or endorse and does not assume and will
    not have any liability or responsibility to you or any other person for any Services, Third
    Party Materials or web sites, or for any other materials, products, or services of third
    parties.  Third Party Materials and links to other web sites are provided solely as a
    convenience to you.   You bear all risks associated with your access and use of any Third Party
    Materials.  Further, links to Third Party Materials do not imply endorsement by or affiliation
    of Acme with any third party or any third party web site, products and/or services.
    <br/>
    <br/>
    Location data provided by any Services is for basic navigational purposes only and is not
    intended to be relied upon in situations where precise location information is needed or where
    erroneous, inaccurate or incomplete location data may lead to death, personal injury, property
    or environmental damage. Alerts and/or notification data provided by any Services is for
    convenience only and you understand that multiple factors including network availability may
    affect notification data delivery, which is not guaranteed.  Neither Acme, nor any of its
    content providers, guarantees the availability, accuracy, completeness, reliability, or
    timeliness location data or notification data displayed by any Services.  YOUR USE OF ANY
    LOCATION DATA FOR REAL TIME ROUTE GUIDANCE IS AT YOUR SOLE RISK.  LOCATION DATA MAY NOT BE
    ACCURATE.  The Services may also provide access to Google Inc. (&quot;Google&quot;)'s Maps
    program.  By using or accessing such Services, you agree to be bound by any of Google's
    applicable terms of use or service.
    <br/>
    <br/>
    You agree that Services contain proprietary content, information and material, that is protected
    by applicable intellectual property and other laws, including without limitation copyright and
    that you will not use such proprietary content, information or materials in any way whatsoever
    except for permitted use of the Services.  No portion of the Services may be reproduced in any
    form or by any means.  You agree not to modify, rent, lease, loan, sell, distribute, or create
    derivative works based on the Services, in any manner, and you shall not exploit the Services in
    any unauthorized way whatsoever, including but not limited to, by trespass or burdening network
    capacity. You further agree not to use the Services in any manner to harass, abuse, stalk,
    threaten, defame or otherwise infringe or violate the rights of any other party, and that
    Acme is not in any way responsible for any such use by you, nor for any harassing,
    threatening, defamatory, offensive or illegal messages or transmissions that you may receive as
    a result of using any of the Services.
    <br/>
    <br/>
    In addition, third party Services and Third Party Materials that may be accessed from, displayed
    on or linked to or from your device are not available in all languages or in all countries.
    Acme makes no representation that such Services and materials are appropriate or available
    for use in any particular location. To the extent you choose to access such Services or
    materials, you do so at your own initiative and are responsible for compliance with any
    applicable laws, including but not limited to applicable local laws. Acme, and its
    licensors, reserve the right to change, suspend, remove, or disable access to any Services at
    any time without notice. In no event will Acme be liable for the removal of or disabling of
    access to any such Services. Acme may also impose limits on the use of or access to certain
    Services, in any case and without notice or liability.
    <br/>
    <br/>
    You understand that Acme may offer integration of its own and/or with third party Services
    for your convenience.  Further, you understand that Acme is not affiliated with or
    otherwise sponsored by these third party services.  Acme makes no representation or
    warranty regarding, the activities, products and services of, updates to, or privacy practices
    of any third parties, which may differ from those of Acme.  The personal data you may
    choose to give to such third party Services are not covered by Acme' Privacy Policy.  Some
    third party companies may choose to share their personal data with Acme, in which case such
    data sharing shall be governed by that third party's privacy policy.  The personal data you may
    choose to give to Acme by means of downloading the Application or maintaining an account
    with Acme shall be governed by Acme' Privacy Policy.
</p>
<h3>SUBMISSIONS</h3>
<p>
    All comments or materials submitted by you to Acme, its affiliates, and licensors through
    the Services or Application, including without limitation, feedback, data, information,
    testimonials, images, reviews, questions, comments, ideas, suggestions, or concepts,
    know&#8211;how, techniques or methodologies contained within such content (collectively,
    &quot;User Content&quot;) shall be received and treated by Acme, its affiliates and
    licensors, on a non&#8211;confidential and unrestricted basis.  Further, by submitting such User
    Content, you hereby grant Acme a non&#8211;exclusive, royalty free, perpetual, irrevocable
    license to use, copy, reproduce, modify, display, perform, distribute, adapt, promote, publish,
    edit, and translate, in any medium now known or later developed, the User Content, for any
    purpose whatsoever, including without limitation, developing, marketing and selling products
    and/or services incorporating such User Content.  You agree that your User Content will not
    violate this Agreement or any third party rights, including without limitation, any
    confidentiality, copyright, trademark, privacy or other personal or intellectual property or
    proprietary right, and that your User Content will not cause injury to any person or entity, or
    contain libelous or otherwise unlawful, threatening, abusive or obscene material, viruses,
    commercial solicitations, or any form of &quot;spam.&quot;
</p>
<h3>NO WARRANTY</h3>
<p>
    EXCEPT WHERE EXPRESSLY PROVIDED OTHERWISE AND TO THE MAXIMUM EXTENT PERMITTED BY APPLICABLE LAW,
    THE APPLICATION IS PROVIDED ON AN &quot;AS IS&quot; AND &quot;AS AVAILABLE&quot; BASIS, WITH ALL
    FAULTS AND WITHOUT WARRANTY OF ANY KIND.  ACME EXPRESSLY DISCLAIMS ALL WARRANTIES OF ANY
    KIND, WHETHER EXPRESS OR IMPLIED, INCLUDING WITHOUT LIMITATION, ALL IMPLIED WARRANTIES OF
    MERCHANTABILITY, OF SATISFACTORY QUALITY, OF FITNESS FOR A PARTICULAR PURPOSE, OF ACCURACY, OF
    QUIET ENJOYMENT, AND OF NONINFRINGEMENT OF THIRD&#8211;PARTY RIGHTS.  FURTHER, ACME MAKES
    NO WARRANTY THAT: (A) THE APPLICATION WILL MEET YOUR REQUIREMENTS; (B) THE APPLICATION WILL BE
    AVAILABLE ON AN UNINTERRUPTED, TIMELY, SECURE, OR ERROR&#8211;FREE BASIS; (C) THE RESULTS THAT
    MAY BE OBTAINED FROM USE OF THE APPLICATION WILL BE ACCURATE, TIMELY, OR RELIABLE; (D) THE
    QUALITY OF THE APPLICATION WILL MEET YOUR EXPECTATIONS; OR (E) DEFECTS IN THE APPLICATION WILL
    BE CORRECTED.  ANY SERVICES, SOFTWARE OR CONTENT ACCESSED, USED, DOWNLOADED OR OTHERWISE
    OBTAINED ON OR THROUGH THE APPLICATION IS USED BY YOU AT YOUR OWN RISK.  ACME SHALL HAVE NO
    RESPONSIBILITY OR LIABILITY FOR ANY DAMAGE TO YOUR COMPUTER SYSTEM OR LOSS OF DATA THAT RESULTS
    FROM USE OF THE LICENSED APPLICATION.  NO ORAL OR WRITTEN INFORMATION OR ADVICE GIVEN BY
    ACME OR ITS AUTHORIZED REPRESENTATIVE SHALL CREATE A WARRANTY.  SHOULD THE APPLICATION
    PROVE DEFECTIVE, YOU ASSUME THE ENTIRE COST OF ALL NECESSARY SERVICING, REPAIR, OR CORRECTION.
    YOU FURTHER ACKNOWLEDGE THAT NEITHER APPLE NOR ACME HAS ANY OBLIGATION WHATSOEVER TO
    FURNISH ANY MAINTENANCE AND SUPPORT SERVICES WITH RESPECT TO THE LICENSED APPLICATION.
</p>
<h3>LIMITATION OF LIABILITY</h3>
<p>
    TO THE EXTENT NOT PROHIBITED BY LAW, IN NO EVENT SHALL ACME BE LIABLE FOR ANY INCIDENTAL,
    SPECIAL, INDIRECT OR CONSEQUENTIAL DAMAGES WHATSOEVER, INCLUDING, WITHOUT LIMITATION, DAMAGES
    FOR LOSS OF PROFITS, LOSS OF DATA, BUSINESS INTERRUPTION OR ANY OTHER COMMERCIAL DAMAGES OR
    LOSSES, OR PERSONAL INJURY, ARISING OUT OF OR RELATED TO YOUR ACCESS TO, USE OR INABILITY TO USE
    THE APPLICATION OR SERVICES, HOWEVER CAUSED, REGARDLESS OF THE THEORY OF LIABILITY (CONTRACT,
    TORT OR OTHERWISE) AND EVEN IF ACME HAS BEEN ADVISED OF THE POSSIBILITY OF SUCH DAMAGES OR
    LOSSES.  In no event shall Acme' total liability to you for all damages (other than as may
    be required by applicable law in cases involving personal injury) exceed the amount of fifty
    dollars ($50.00). The foregoing limitations will apply even if the above stated remedy
    fails of its essential purpose.  Without limiting the generality of the foregoing, you
    acknowledge that Acme, not Apple, is responsible for addressing any claims relating to the
    Application and your use or possession of the Licensed Application, including without
    limitation: (i) product liability claims; (ii) any claim that the Application fails to conform
    to any applicable legal or regulatory requirement; and (iii) claims arising under consumer
    protection or similar legislation.
</p>
<h3>LIMITATIONS</h3>
<p>
    SOME JURISDICTIONS DO NOT ALLOW THE EXCLUSION OF IMPLIED WARRANTIES OR LIMITATIONS ON APPLICABLE
    STATUTORY RIGHTS OF A CONSUMER, FOR THE LIMITATION OF LIABILITY FOR PERSONAL INJURY, OR THE
    DISCLAIMER OR EXCLUSION OF CERTAIN LIABILITIES, SO THE ABOVE LIMITATIONS MAY NOT APPLY TO YOU.
    IF ANY DISCLAIMERS, EXCLUSIONS, OR LIMITATIONS SET FORTH IN THESE TERMS OF USE ARE HELD TO BE
    LEGALLY INVALID, THEY SHALL ONLY APPLY TO THE EXTENT OF THEIR VALIDITY; FURTHER, ALL OTHER TERMS
    AND CONDITIONS SHALL APPLY AND REMAIN IN FULL FORCE AND EFFECT.
    <br/>
    <br/>
    You may not use or otherwise export or re&#8211;export the Application except as authorized by
    United States law and the laws of the jurisdiction in which the Application was obtained.  In
    particular, but without limitation, the Application may not be exported or re&#8211;exported (a)
    into any U.S. embargoed countries, or countries that have been designated by the U.S. Government
    as a &quot;terrorist supporting&quot; country, or (b) to anyone on the U.S. Treasury
    Department's list of Specially Designated Nationals or the U.S. Department of Commerce Denied
    Person's List or Entity List.  By using the Licensed Application, you represent and warrant that
    you are not located in any such country or on any such list. You also agree that you will not
    use these products for any purposes prohibited by United States law, including, without
    limitation, the development, design, manufacture or production of nuclear, missiles, or chemical
    or biological weapons.
    <br/>
    <br/>
    The Application and related documentation are &quot;Commercial Items&quot;, as that term is
    defined at 48 C.F.R. § 2.101, consisting of &quot;Commercial Computer Software&quot; and
    &quot;Commercial Computer Software Documentation&quot;, as such terms are used in 48 C.F.R. §
    12.212 or 48 C.F.R. § 227.7202, as applicable. Consistent with 48 C.F.R. § 12.212 or 48 C.F.R. §
    227.7202&#8211;1 through 227.7202&#8211;4, as applicable, the Commercial Computer Software and
    Commercial Computer Software Documentation are being licensed to U.S. Government end users (a)
    only as Commercial Items and (b) with only those rights as are granted to all other end users
    pursuant to the terms and conditions herein. Unpublished&#8211;rights reserved under the
    copyright laws of the United States.
    <br/>
    <br/>
    This Agreement is governed by and construed in accordance with the laws of the Commonwealth of
    Virginia, without regard to its conflict of law principles. Regardless of where you access or
    use the Licensed Application, you agree that any action at law or in equity arising out of or
    relating to this Agreement shall be filed and adjudicated only in the federal or state courts
    located in Exampleville, Virginia, and you hereby irrevocably and unconditionally consent and submit
    to the exclusive jurisdiction and venue of such courts over any suit, action, or proceedings
    arising out of this Agreement.  Your use of the Application may also be subject to other local,
    state, national, or international laws.
    <br/>
    <br/>
    Copyrights and Trademarks. Except where otherwise specified, the contents of the Application are
    Copyright &#169; 2011 Acme Loyalty Corp.  All Rights Reserved. The Acme and
    Acme Loyalty Corp names, marks, and logos are trademarks of Acme Loyalty
    Corp. You may not use or frame any Acme name, trademark, logo or other proprietary
    materials or content, without Acme' prior written consent.   All other trademarks, logos
    and service marks are the property of their respective owners.   You acknowledge that, in the
    event of any third party claim that the Application or your use or possession of the Application
    infringes a third party's intellectual property rights, Acme, not Apple, will solely be
    responsible for the investigation, defense, settlement and discharge of any such intellectual
    property infringement claim.
    <br/>
    <br/>
    The contents of the Application are subject to protection under U.S. and foreign copyright laws.
    You are not permitted to use the copyrighted content outside of the normal functions of the
    Application without the prior written consent of Acme.
    <br/>
    <br/>
    Please direct any questions or comments to Acme in the form of an email to:
    <a href="mailto:support@acme.example">support@acme.example</a>
    or by mail at:
    <br/>
    <br/>
    Acme Loyalty Corp
    <br/>
    100 Example Street, Suite 1.
    <br/>
    Exampleville, VA 00000
    <br/>
    Attn: Legal Dept
</p>
<p>
    Indemnity. You agree to defend, indemnify and hold Acme and its officers, directors,
    employees, agents and affiliates harmless from any and all claims, proceedings, damages,
    injuries, liabilities, losses, costs and expenses (including reasonable attorneys' fees and
    litigation expenses), arising out of or relating to your use of the Licensed Application or your
    violation of this Agreement.
</p>
<p>
    Third Party Beneficiary. You acknowledge and agree that Apple and Apple's subsidiaries, are
    third party beneficiaries of this Agreement, and that, upon your acceptance of these terms and
    conditions, Apple will have the right (and will be deemed to have accepted the right) to enforce
    this Agreement against you as a third party beneficiary thereof.
</p>
<p>Exhibit A</p>
<p>PRIVACY POLICY</p>
<p>
    Acme considers protecting your personal data very important, and has developed this Privacy
    Policy describing Acme' data collection policies and practices. You may choose to set up an
    account with Acme by means provided in the Licensed Application. By using the Licensed
    Application, or voluntarily sharing personally identifiable information by setting up an account
    or accessing the Services, you agree to the Privacy Policy. IF YOU DO NOT AGREE TO THIS PRIVACY
    POLICY, PLEASE DO NOT USE OR DOWNLOAD THE SERVICES OR LICENSED APPLICATION. Acme may revise
    this Privacy Policy at any time. If Acme decides to revise this Privacy Policy, Acme
    will make reasonable efforts to post the changes to this Privacy Policy on its Sites or in the
    Licensed Application so that you are aware of the change(s). Any changes will be effective upon
    posting as revised, and your continued use of the Licensed Application following the posting
    will constitute your acceptance of the Privacy Policy as revised. The Licensed Application may
    contain links to third&#8211;party web sites, products and services. This Privacy Policy only
    applies to the Licensed Applications, our Sites and our collection and use of your information.
    The linked web sites, products and services of third parties, and their collection and use of
    your information, are governed by the privacy policies of such third parties. We encourage you
    to learn about the privacy practices of those third parties.
</p>
<ol>
    <li>
        Collection of Personal Information. We do not require you to provide us with personally
        identifiable information in order to use the Licensed Application. However, if you choose to
        participate in certain activities offered through the Licensed Application, such as
        accessing rewards, or creating an account with us, we may ask you to provide us with what is
        generally called "personally identifiable" information (such as your name, email address,
        postal mailing address, and home/mobile telephone number, etc.). In addition, you may have
        the option of providing us with certain demographic information about yourself or your
        household (such as age, gender, date of birth, household income, and interests)
        (collectively, all such personally identifiable information "Personal Information"), and you
        will have the ability to check the type of promotional communications you wish to receive
        from us and the manner or medium in which you wish to receive them. There may be other
        occasions not specifically identified in this Privacy Policy when we may ask you to provide
        us with Personal Information. However, it will always be your decision whether to provide us
        with your Personal Information, and you can always opt out of receiving promotional
        communications from us as detailed in this Privacy Policy. In some cases, if you decline to
        share such information with us, then we may not be able to provide you with certain
        Services. There are different ways in which we may collect information when you use the
        Licensed Application, including without limitation when you:
        <ul>
            <li>Use the Licensed Application to search for rewards and/or deals.</li>
            <li>View, share, or redeem rewards and/or deals.</li>
            <li>Create an account with us.</li>
            <li>
                Search for and check in at places or locations through the Licensed Application.
            </li>
            <li>Participate in certain programs, offers and promotions.</li>
            <li>Accumulate and distribute reward points through your account.</li>
        </ul>
    </li>
</ol>
<ol>
    <li>
        Automatically Collected Information: When you use the Licensed Application or open one of
        our emails, we use technology to automatically collect non&#8211;personally identifiable
        information including:
        <ul>
            <li>Reward and deal activity (including requesting and claiming).</li>
            <li>Search activity (including finding locations and getting directions).</li>
            <li>Application activity (such as searches performed and features accessed).</li>
            <li>
                The dates and times that you use the Licensed Application or log in to your account.
            </li>
        </ul>
    </li>
</ol>
<ol>
    <li>
        Favorites: If you use the rewards section of the Licensed Application, we will collect and
        store the items that you claim, which locations are favorites, and your ratings for each
        location, if any. We may also use that information to serve you tailored advertising, deals
        or other content. We may from time to time share this information with our affiliates who
        provide rewards through the Licensed Application.
    </li>
    <li>
        Location Information: Use of the Licensed Application may include location&#8211;based
        services. If you use those services, we may receive information about your location which we
        may use to send you geographically relevant promotions or advertisements. You will have the
        ability to turn off the location connection on your device according to your wireless device
        and carrier settings. The Licensed Application may also provide access to Google Maps
        API(s). By accessing Google Maps or other related Services, you agree to be bound by
        Google's privacy policy, which is hereby incorporated by reference, currently available at:
        http://www.google.com/privacy.html), as amended by Google from time to time.
    </li>
    <li>
        Analytic Tools: We may use tools to better understand who is using the Licensed Application
        and how they are using it. These track information such as time of use, web sites, rewards,
        deals and advertisements visited, and time spent on each advertisement. We use this
        information to manage and improve the Licensed Application and service contracts with our
        vendors. We do not use such tools to collect or send device data to any third parties.
    </li>
    <li>
        Email Information. We may place email links, tools and forms in the Licensed Application to
        allow you to contact us or our vendors directly. The Personal Information you provide in
        these links and forms, if any, is used to respond directly to your questions or comments. We
        may also file your comments to improve our Sites, the Licensed Application, products, or
        process, or review and discard the Personal Information. All information, other than the
        Personal Information that you send to Acme using these email links, tools or forms,
        will not be considered or treated as confidential information. Do not send us any
        information, ideas, suggestions, proposals, or comments that you consider confidential or
        that you want to be treated as confidential.
    </li>
    <li>
        Use of Your Personal Information. We use Personal Information to respond to your inquiries,
        improve our marketing and promotional efforts, to analyze the Licensed Application and
        service offers, and to customize our Sites, Services and the Licensed Application. We may
        use Personal Information to deliver information to you and to contact you regarding
        administrative notices. We may also use Personal Information to resolve disputes and
        troubleshoot problems. We may also use Personal Information and other collected information
        as follows.
    </li>
</ol>
<ul>
    <li>
        Operate, maintain, deliver, and communicate with you about the rewards, deals,
        advertisements, content, and promotional offerings found through use of the Licensed
        Application.
    </li>
    <li>Manage and store rewards information.</li>
    <li>Monitor the effectiveness of marketing campaigns.</li>
    <li>Aggregate usage metrics.</li>
    <li>Improve the way the Licensed Application works and looks.</li>
    <li>Improve our marketing and promotional efforts.</li>
    <li>Provide you with custom, personalized reward promotions and advertisements.</li>
    <li>Notify you if you win a sweepstakes.</li>
    <li>Send you messages relating to use of the Licensed Application.</li>
    <li>
        For other non&#8211;marketing or administrative purposes (such as customer service
        purposes).
    </li>
</ul>
<p>
    Acme may provide services for the Licensed Application through contractual arrangements
    with affiliates, service providers, partners and other third parties ("Service Partners").
    Acme and its Service Partners use your Personal Information to operate and deliver their
    products and services. Unless otherwise agreed by you in a separate agreement, Acme'
    Service Partners may not use your Personal Information to inform you of other products or
    services available from those Service Partners. If you access email or text communications from
    us via a wireless device, you understand that your wireless carrier's standard rates apply to
    these messages, and that you may change your mind at any time and elect to not receive such
    messages. You also represent that you are the owner or authorized user of the wireless device on
    which the messages may be received, and that you understand and are authorized to approve the
    applicable charges.
</p>
<ol>
    <li>
        Marketing Affliates: From time to time we share Personal Information with our affiliates or
        for their marketing or promotional uses. If you choose to participate in the rewards
        program, then we will share the information you provide with the advertiser who provided the
        reward or deal. Also, you may be given the option to register with a rewards or promotional
        program of one of our affiliates, or sign up for an affiliate's newsletter. Acme does
        not rent, sell, or share Personal Information about you with non&#8211;affiliated companies
        without your consent or unless we have a good faith belief that access, use, preservation,
        or disclosure is reasonably necessary to: (a) satisfy any law, regulation, legal process or
        enforceable governmental request, (b) enforce any applicable Terms of Use or agreements
        (including investigation of potential violations thereof), or (c) detect, prevent or
        otherwise address fraud, security, or technical issues.
    </li>
    <li>
        Non&#8211;Personally Identifiable Information: We may share non&#8211;personally
        identifiable information with our affiliates when you interact with our promotional content
        on their web sites. An affiliate may match the non&#8211;personally identifiable information
        we provide with Personal Information you have previously provided to that affiliate. We also
        may share such non&#8211;personally identifiable information with third&#8211;party ad
        servers, ad networks, and data exchanges ("Ad Partners") so that they can tailor their
        advertisements to your apparent interests and deliver those advertisements to you while you
        are either using the Licensed Application or on third&#8211;party web sites. However, we do
        not share Personal Information with Ad Partners, and we do not permit Ad Partners to collect
        Personal Information about you from the Licensed Application.
    </li>
    <li>
        Exceptions: We may disclose Personal Information about you if required to do so by law or in
        the good&#8211;faith belief that such action is necessary to comply with local, state, or
        federal laws or to respond to a court order, judicial or other governmental subpoena or
        warrant, or in the event of bankruptcy proceedings. We also reserve the right to share
        information that we believe, in good faith, is appropriate or necessary to take precautions
        against liability, protect us or our affiliates from fraudulent, abusive, or unlawful uses,
        investigate and defend ourselves against any third&#8211;party claims or allegations, assist
        government enforcement agencies, protect the security or integrity of the Licensed
        Application, and to protect our rights, property, or safety and those of our affiliates and
        others.
    </li>
    <li>
        Opt&#8211;Out Policy. If you sign up for an account with us, you may modify, correct, or
        delete your Personal Information and preferences at any time by going to your "Profile"
        section in the Licensed Application or by contacting us. To protect your privacy and
        security, we require you to enter your email address and password before allowing access to
        your Profile. If you no longer wish to receive email or text alerts and other special offers
        from us you can opt&#8211;out by either following the instructions included in each email or
        text, changing your preferences in your Profile, or by contacting us. If you cease to
        consent or affirmatively revoke consent for our collection of Personal Information as
        detailed in this Privacy Policy, we will take reasonably prompt steps to cease all such use.
        Please note we do not control communications between you and affiliates or other third
        parties. Please refer to such third party in order to determine their opt&#8211;out
        procedures.
    </li>
    <li>
        Access and Integrity of Stored Personal Information. The Personal Information you provide to
        Acme during use of the Licensed Application is shown in your account settings. You can
        help Acme maintain the accuracy of your information by updating your account settings
        any time your Personal Information changes. If you wish to delete the Personal Information
        that you have provided, subject to your understanding that certain deletions may affect our
        ability to provide the Acme services you have requested, please send us an email at:
        <a href="mailto:support@acme.example">support@acme.example</a>.
    </li>
    <li>
        Links. Use of the Licensed Application may include links to other applications or sites.
        This Privacy Policy applies to the Licensed Application only. Any information you submit to
        linked sites or other applications will be subject to the privacy policies of those sites or
        applications, if any. You should review those policies carefully before providing any
        information to these linked sites or applications.
    </li>
    <li>
        Security. Acme undertakes reasonable and appropriate steps to protect Personal
        Information from unauthorized or accidental access, disclosure, misuse or processing, or
        from alteration, destruction, or loss. However, as no security measures are perfect or
        impenetrable, we cannot guarantee the security of any information you transmit to us.
    </li>
    <li>
        Children's Privacy Protecting the privacy of young children is especially important. For
        that reason, we do not knowingly collect or maintain information from persons under 13 years
        of age, and no part of the Licensed Application is structured to attract anyone under 13. If
        you are under 13 years of age, please do not use or access the Licensed Application at any
        time or in any manner. If we learn that Personal Information of persons under 13 years of
        age has been collected through the Licensed Application without verified parental consent,
        then we will take the appropriate steps to delete this information.
    </li>
    <li>
        Special Note to International Users The Licensed Application is hosted in the United States
        and is intended for and directed to users in the U.S. If you are a consumer using the
        Licensed Application from the European Union, Asia, or any other region with laws or
        regulations governing personal data collection, use, and disclosure that differ from U.S.
        laws, please be advised that through your continued use of the Licensed Application, which
        are governed by U.S. law and this Privacy Policy, you are transferring your personal
        information to the U.S., and you consent to that transfer.
    </li>
    <li>
        Notice of Privacy Rights to California Residents CALIFORNIA USERS: YOUR CALIFORNIA PRIVACY
        RIGHTS For residents of California Only. Section 1798.83 of the California Civil Code
        requires select businesses to disclose policies relating to the sharing of certain
        categories of customers' personal information with third&#8211;parties. Those businesses are
        required to accept such requests from customers but are only required to honor one request
        per calendar year. Businesses have thirty (30) days to respond to each inquiry. Each
        inquiring customer will receive an explanation of the categories of customer information
        shared and the names and addresses of the third&#8211;party businesses. In limited
        circumstances, customers' failure to submit requests in the manner specified will not
        require a response from the business. If you are a current California resident and have
        provided your Personal Information to Acme, you may request such disclosure from
        Acme by sending correspondence noting your name, address, and email address. You must
        also include a request that Acme provide such disclosure to you by using the following
        or similar verbiage: "I request that Acme provide its third&#8211;party information
        sharing disclosures required by section 1798.83 of the California Civil Code." The request
        may be made by email or standard email to the address found below.
    </li>
    <li>Contact Information. If you have any questions or complaints regarding how your Personal
    Information is treated under this Privacy Policy or generally about the implementation of the
    principles of this policy, we encourage you to first contact us by email at:
    <a href="mailto:support@acme.example">support@acme.example</a> or by mail at:
    </li>
</ol>
<p>
    Acme Loyalty Corp
    <br/>
    100 Example Street, Suite 1.
    <br/>
    Exampleville, VA 00000
    <br/>
    Attn: Privacy
</p>
""",
                        title = "")
            })
            items.add(SettingsSpacer())
            items.add(ButtonItem(getString(R.string.help)) {
                HelpActivity.start(this)
            })
            items.add(TextItem(getString(R.string.feedback)))
            items.add(ButtonItem(getString(R.string.rate_our_app)) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.market_url))))
            })
            items.add(TextItem(getString(R.string.share).toUpperCase()))
            // Same invite row as the logged-in list, with a fresh ShareHelper created on every
            // click.
            items.add(ButtonItem(getString(R.string.tell_a_friend)) {
                ShareHelper().shareInvite(this)
            })
            // The distance-unit rows go last here, because the anonymous list has no log out
            // section after them.
            items.addAll(preferenceItems)
            // No loading bar is shown on this path, because the adapter is set before onCreate
            // returns.
            recyclerView.adapter = SettingsAdapter(this, items)
        }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Called after the base onPostCreate, which runs once onCreate and any state restore have
        // finished.
        navigationMixin.syncDrawerState()
    }

    /**
     * Runs on every start, including returns from screens opened by the rows. Each time, the
     * sidebar is refreshed and the settings entry is marked as checked again.
     */
    override fun onStart() {
        super.onStart()
        navigationMixin.refreshSidebar()

        // The safe call skips the marking when the menu has no nav_settings item.
        navigationMixin.navigationMenu.findItem(R.id.nav_settings)?.apply {
            isChecked = true
        }
    }

    override fun onStop() {
        super.onStop()
        // The navigation helper does its stop work before the alert save is started.
        navigationMixin.onStop()

        // Save the alert settings once they have been loaded
        alertSettings?.let {
            // This runs on every stop, not just when the screen is finished. Each trip to the
            // background, or to another screen, sends the whole list again, changed or not. The
            // save goes to the GUID the load used, so after a log out, once the dashboard covers
            // the screen and AppPreferences.logout has run, it still names the account. Both calls
            // use the email and password captured when the screen was created.
            withConnectivityCompletable(settingsService.putAlertSettings(buildAuthHeader(email, password),
                            alertSettingsGuid, it))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // sendSilent runs only after the save completes; a failed save skips it.
                        sendSilent()
                    }, {
                    })
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // The base call runs first, then the new configuration goes to the navigation helper.
        navigationMixin.onConfigurationChanged(newConfig)
    }

    override fun onDestroy() {
        // Disposing before super cancels a load that is still running, so its success and error
        // lambdas do not build views or call onBackPressed on a destroyed activity. On the
        // anonymous path settingsLoad is null, and the safe call does nothing.
        settingsLoad?.dispose()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The drawer toggle sees every menu item first. Only items it does not consume reach the
        // base class.
        return if (navigationMixin.onToggleItemSelected(item)) {
            true
        } else super.onOptionsItemSelected(item)

    }

    override fun onBackPressed() {
        // A back press first closes an open drawer and stops there. Otherwise the screen goes
        // back, and overridePendingTransition(0, 0) removes the exit animation. The load error
        // handler also comes through here, with the same drawer check.
        if (!navigationMixin.closeDrawerIfOpen()) {
            super.onBackPressed()
            overridePendingTransition(0, 0)
        }
    }

    /**
     * Runs only from the confirm dialog. Every step happens inside the success lambda of
     * pushNotificationTokenSingle. If getting the token fails, only a stack trace is printed and
     * the user stays logged in. On success, the server call is started but not awaited: local
     * sign-out goes ahead immediately, whether or not the request reaches the server.
     */
    private fun performLogOut() {
        pushNotificationTokenSingle()
                .subscribe({
                    // The SignOut event is sent before any local state is cleared.
                    Event.SignOut.send(this)
                    // Notify the server of the logout
                    val consumerRequest = ConsumerRequestFactory.createDefaultRequest(this)
                    // it is the option from pushNotificationTokenSingle. None becomes a null
                    // DeviceToken, and the request is still sent without a token.
                    consumerRequest.DeviceToken = it.getOrNull()
                    // The URL is the configured base URL with the path appended directly. No
                    // separator is added, so baseUrl must already end with a slash for the path to
                    // join correctly.
                    val wrongAuthUrl = Uri.parse("${AppConstants.baseUrl}ComponentsService.svc/AppLogOut")
                    // The body is the JSON form of the consumer request, sent with a JSON media
                    // type in UTF-8.
                    val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                            consumerRequest.toJson())

                    // The response is mapped to Unit and turned into a Completable, so its content
                    // is ignored. Errors are only printed. The Disposable is not kept, so nothing
                    // cancels the request.
                    postRequestSingle(wrongAuthUrl, body)
                            .map {
                                Unit
                            }
                            .toCompletable()
                            .subscribe({}, { it.printStackTrace() })

                    // Local sign-out starts right after the request is started, not after it
                    // finishes.
                    AppPreferences.logout(this)
                    (this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
                    // Clears the account token and device identifier held on the application
                    // class; the device identifier is cleared on the next line.
                    AllPointRewardsApplication.accountToken = null
                    AllPointRewardsApplication.deviceIdentifier = null
                    // The Facebook LoginManager and TwitterApp sessions are both logged out,
                    // whichever way the user signed in.
                    LoginManager.getInstance().logOut()
                    TwitterApp(this).logout()
                    Log.i("PushNotificationToken", "logout")
                    // Deletes the stored push token. The server request above has already been
                    // given the token.
                    PushNotificationTokenService.delete(this)
                    val intent = Intent(this, MyDashboardScreen::class.java)
                    // The dashboard is started without calling finish(), so this activity stays
                    // beneath it on the back stack.
                    startActivity(intent)
                }, {
                    // A failed token lookup ends here, and none of the sign-out steps above have
                    // run.
                    it.printStackTrace()
                })
    }


    companion object {

    }



}
