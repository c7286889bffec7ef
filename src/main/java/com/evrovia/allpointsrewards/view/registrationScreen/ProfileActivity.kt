/*
 * Runs one screen in two modes, picked by the Profile name in the launching intent: a sign-up form
 * that creates an account, and an edit form that first loads the user's current profile over the
 * network. Both modes go through bindProfileData, which wires the views, prefills fields from the
 * loaded ProfileData (or from nothing on sign-up) and shows or hides the age-restricted toggles
 * through updateAgeRestrictions. A submit, from the sign-up button or the edit menu item, runs
 * submitProfile. It validates the fields one by one, stops at the first failure, and otherwise
 * sends a create or update request built from the form. Two Disposables track the pending load and
 * the pending submit, and onDestroy releases both; startNextActivity ends the screen with a result
 * and launches any follow-up Intent carried in the launching intent.
 */
package com.evrovia.allpointsrewards.view.registrationScreen

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatSpinner
import android.support.v7.widget.CardView
import android.support.v7.widget.SwitchCompat
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.google.firebase.analytics.FirebaseAnalytics
import com.evrovia.allpointsrewards.analytics.ScreenNames
import com.evrovia.allpointsrewards.core.mixpanel.getLocalizedCountryName
import com.evrovia.allpointsrewards.core.utility.ConsumerRequestFactory
import com.evrovia.allpointsrewards.functional.either.UnitRight
import com.evrovia.allpointsrewards.functional.either.flatMap
import com.evrovia.allpointsrewards.functional.either.fold
import com.evrovia.allpointsrewards.functional.either.map
import com.evrovia.allpointsrewards.functional.option.None
import com.evrovia.allpointsrewards.functional.option.Some
import com.evrovia.allpointsrewards.functional.option.getOrNull
import com.evrovia.allpointsrewards.model.ConsumerService
import com.evrovia.allpointsrewards.model.RestrictedCategory
import com.evrovia.allpointsrewards.model.RestrictedCategoryResponse
import com.evrovia.allpointsrewards.view.chainItemSelectedListener
import com.evrovia.allpointsrewards.view.getLocaleCountry
import com.evrovia.allpointsrewards.view.getRetailerName
import com.evrovia.allpointsrewards.view.hideKeyboard
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.ToolbarMixin
import com.evrovia.allpointsrewards.view.observableUtil.createCombinedErrorHandler
import com.evrovia.allpointsrewards.view.observableUtil.withConnectivity
import com.evrovia.allpointsrewards.view.observableUtil.wrapSingleWithCallbacks
import com.evrovia.allpointsrewards.view.parentDeal.DealDialogs
import com.evrovia.allpointsrewards.view.registrationScreen.util.Country
import com.evrovia.allpointsrewards.view.registrationScreen.util.DatePickerFragment
import com.evrovia.allpointsrewards.view.registrationScreen.util.DateSelectionListener
import com.evrovia.allpointsrewards.view.registrationScreen.util.ProfileData
import com.evrovia.allpointsrewards.view.registrationScreen.util.bindAddressField
import com.evrovia.allpointsrewards.view.registrationScreen.util.bindCountrySpinner
import com.evrovia.allpointsrewards.view.registrationScreen.util.bindEmailField
import com.evrovia.allpointsrewards.view.registrationScreen.util.bindFirstNameField
import com.evrovia.allpointsrewards.view.registrationScreen.util.bindLastNameField
import com.evrovia.allpointsrewards.view.registrationScreen.util.bindNewPasswordField
import com.evrovia.allpointsrewards.view.registrationScreen.util.bindPhoneNumberField
import com.evrovia.allpointsrewards.view.registrationScreen.util.countryFromLocalizedName
import com.evrovia.allpointsrewards.view.registrationScreen.util.prefillTextField
import com.evrovia.allpointsrewards.view.registrationScreen.util.validateAddressField
import com.evrovia.allpointsrewards.view.registrationScreen.util.validateBirthdayField
import com.evrovia.allpointsrewards.view.registrationScreen.util.validateEmailField
import com.evrovia.allpointsrewards.view.registrationScreen.util.validateFirstNameField
import com.evrovia.allpointsrewards.view.registrationScreen.util.validateLastNameField
import com.evrovia.allpointsrewards.view.registrationScreen.util.validateNewPasswordField
import com.evrovia.allpointsrewards.view.registrationScreen.util.validatePhoneNumberField
import com.evrovia.allpointsrewards.view.registrationScreen.util.validatePostalCodeField
import com.evrovia.allpointsrewards.view.webViewActivity.WebViewActivity
import com.evrovia.riiser.R
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import retrofit2.Retrofit
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * Implements DateSelectionListener so that a date picked in the picker dialog can be delivered to
 * onDateSelected, which fills the birthday field and updates the age toggles.
 */
class ProfileActivity : AppCompatActivity(), DateSelectionListener {

    /**
     * Constructed together with the activity, but only used from onCreate, where setupToolbar runs
     * after setContentView. The toolbar block sets up-navigation and a mode-dependent title.
     */
    private val toolbarHelper = ToolbarMixin(this)
    /**
     * Read once per activity instance from the application singleton. requestProfile and
     * submitProfile each build a fresh ConsumerService from it on every call, so this field is the
     * only network setup the screen holds.
     */
    private val retrofit: Retrofit =
        AllPointRewardsApplication.getInstance().apiClient.retrofit

    /**
     * Assigned at the start of onCreate from the launching intent and read later by the menu, bind
     * and submit code. The when expression in the toolbar setup has no else branch, so SignUp and
     * Edit are its only values. onCreateOptionsMenu and onOptionsItemSelected also read it, so it
     * must be assigned before the menu is built.
     */
    private lateinit var profileType: Profile

    // views
    private lateinit var profile: LinearLayout
    /**
     * Shown instead of the form while the Edit-mode profile load is pending. The submit path hides
     * it again before it opens a progress dialog, so the two indicators are not shown together.
     */
    private lateinit var progressBar: ProgressBar

    /**
     * Each TextInputLayout below is paired with the TextInputEditText declared after it. The bind
     * and validate helpers take both: the edit text supplies the value, and the layout is passed
     * alongside it.
     */
    private lateinit var inputLayoutEmail: TextInputLayout
    private lateinit var inputEmail: TextInputEditText

    /**
     * bindProfileData makes this layout visible only in SignUp mode, and only SignUp validates the
     * password and copies it into the request.
     */
    private lateinit var inputLayoutPassword: TextInputLayout
    private lateinit var inputPassword: TextInputEditText

    private lateinit var inputLayoutFirstname: TextInputLayout
    private lateinit var inputFirstname: TextInputEditText

    private lateinit var inputLayoutLastname: TextInputLayout
    private lateinit var inputLastname: TextInputEditText

    /**
     * bindPhoneNumberField rebinds the mobile field each time the country spinner reports a
     * selection. On submit, validatePhoneNumberField checks it against the same selected country.
     */
    private lateinit var inputLayoutMobile: TextInputLayout
    private lateinit var inputMobile: TextInputEditText

    /**
     * The date picker fills the birthday field in the pattern from R.string.profile_date_format.
     * The same pattern parses it back in bindProfileData and submitProfile, so all three uses must
     * stay in step or parsing will fail.
     */
    private lateinit var inputLayoutBirthday: TextInputLayout
    private lateinit var inputBirthday: TextInputEditText

    private lateinit var inputLayoutAddress: TextInputLayout
    private lateinit var inputAddress: TextInputEditText

    /**
     * The postal code pair goes both to bindCountrySpinner, together with the country spinner, and
     * to validatePostalCodeField, so the postal code handling is tied to the chosen country.
     */
    private lateinit var inputLayoutPostalCode: TextInputLayout
    private lateinit var inputZipcode: TextInputEditText

    /**
     * When prefilling, gender position 1 means "M" and position 2 means "F". Submit maps the
     * selected item's text back through the gender_male and gender_female strings, and any other
     * item is sent as "U".
     */
    private lateinit var spinnerGender: AppCompatSpinner
    /**
     * The selected text of the country spinner drives several steps: the phone field binding, the
     * phone and postal code validations, and the Country value sent in the request.
     */
    private lateinit var spinnerCountry: AppCompatSpinner
    /**
     * Shown and given a click handler only in SignUp mode. Edit mode submits from the
     * profile_submit menu item instead.
     */
    private lateinit var signUpButton: Button
    /**
     * Opens a dialog with the mailing_info text and a single got_it button.
     */
    private lateinit var infoBtn: ImageView

    /**
     * The card that holds the three age-restricted toggles. updateAgeRestrictions hides it for
     * ages below 18 and shows it from 18 up.
     */
    private lateinit var ageRestrictedContent: CardView

    /**
     * updateAgeRestrictions shows or hides each toggle's label and switch as a pair. The switch's
     * checked state is prefilled from ProfileData, and false is used when nothing was loaded.
     */
    private lateinit var toggleTextAlcohol: TextView
    private lateinit var toggleSwitchAlcohol: SwitchCompat

    private lateinit var toggleTextTobacco: TextView
    private lateinit var toggleSwitchTobacco: SwitchCompat

    private lateinit var toggleTextLottery: TextView
    private lateinit var toggleSwitchLottery: SwitchCompat

    /**
     * Clicking it opens the inline HTML agreement in WebViewActivity.
     */
    private lateinit var termsAndConditions: TextView

    // data
    private var profileData: ProfileData? = null

    // observables
    private var subscription: Disposable? = null
    /**
     * Set only in Edit mode. SignUp binds at once without a request, so this field stays null
     * there and onDestroy's dispose call on it does nothing.
     */
    private var profileSubscription: Disposable? = null

    /**
     * Every view lookup must finish before the mode branch at the end, because bindProfileData
     * touches nearly every lateinit view. In SignUp mode binding happens synchronously inside
     * onCreate; in Edit mode it happens only once the profile response arrives.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.profile_activity)

        // valueOf needs the exact name of a Profile constant. An absent extra or an unknown name
        // throws here, so whoever launches this screen must put "SignUp" or "Edit" under the
        // ProfileKey extra.
        profileType = Profile.valueOf(intent.getStringExtra("ProfileKey"))

        // Up navigation is turned on in both modes. The title resource follows the mode: sign_up
        // for SignUp, profile for Edit.
        toolbarHelper.setupToolbar {
            setDisplayHomeAsUpEnabled(true)
            title = getString(
                when (profileType) {
                    Profile.SignUp -> R.string.sign_up
                    Profile.Edit -> R.string.profile
                }
            )
        }

        // Each view is looked up once here. Reading any lateinit view field before this point
        // would throw UninitializedPropertyAccessException.
        profile = findViewById(R.id.profile)
        progressBar = findViewById(R.id.progress_bar)

        spinnerGender = findViewById(R.id.spinner_gender)
        spinnerCountry = findViewById(R.id.spinner_country)

        signUpButton = findViewById(R.id.sign_up_button)
        infoBtn = findViewById(R.id.info_btn)

        inputLayoutEmail = findViewById(R.id.input_layout_email)
        inputEmail = findViewById(R.id.input_email)

        inputLayoutPassword = findViewById(R.id.input_layout_password)
        inputPassword = findViewById(R.id.input_password)

        inputLayoutFirstname = findViewById(R.id.input_layout_firstname)
        inputFirstname = findViewById(R.id.input_firstname)

        inputLayoutLastname = findViewById(R.id.input_layout_lastname)
        inputLastname = findViewById(R.id.input_lastname)

        inputLayoutMobile = findViewById(R.id.input_layout_mobile)
        inputMobile = findViewById(R.id.input_mobile)

        inputLayoutBirthday = findViewById(R.id.input_layout_birthday)
        inputBirthday = findViewById(R.id.input_birthday)

        inputLayoutAddress = findViewById(R.id.input_layout_address)
        inputAddress = findViewById(R.id.input_address)

        inputLayoutPostalCode = findViewById(R.id.input_layout_postal_code)
        inputZipcode = findViewById(R.id.input_zipcode)

        ageRestrictedContent = findViewById(R.id.age_restricted_content)

        toggleTextAlcohol = findViewById(R.id.toggle_text_alcohol)
        toggleSwitchAlcohol = findViewById(R.id.toggle_switch_alcohol)

        toggleTextTobacco = findViewById(R.id.toggle_text_tobacco)
        toggleSwitchTobacco = findViewById(R.id.toggle_switch_tobacco)

        toggleTextLottery = findViewById(R.id.toggle_text_lottery)
        toggleSwitchLottery = findViewById(R.id.toggle_switch_lottery)

        termsAndConditions = findViewById(R.id.terms_and_conditions)

        // SignUp binds an empty form at once by passing null. Edit first fetches the stored
        // profile and binds it when the response arrives.
        when (profileType) {
            Profile.SignUp -> bindProfileData(null)
            Profile.Edit -> {
                // The load is moved to the main thread before the callbacks and the subscriber
                // run, because they all change views. Keeping the Disposable lets onDestroy cancel
                // a load that is still pending.
                profileSubscription = requestProfile()
                    .observeOn(AndroidSchedulers.mainThread())
                    .compose(
                        wrapSingleWithCallbacks(
                            {
                                // While the request is pending, the form is hidden and the
                                // progress bar is shown, so empty fields are not seen. The second
                                // callback reverses both changes.
                                profile.visibility = View.GONE
                                progressBar.visibility = View.VISIBLE
                            },
                            {
                                progressBar.visibility = View.GONE
                                profile.visibility = View.VISIBLE
                            }
                        )
                    )
                    .subscribe(
                        this::bindProfileData,
                        { error ->
                            Some(error).getOrNull()?.let(createCombinedErrorHandler { }) ?: None
                        }
                    )
            }
        }
    }

    /**
     * Only Edit mode inflates menu_profile_screen, which holds the profile_submit item. SignUp
     * returns the superclass result and relies on the sign-up button instead.
     */
    override fun onCreateOptionsMenu(menu: Menu) = when (profileType) {
        Profile.SignUp -> super.onCreateOptionsMenu(menu)
        Profile.Edit -> {
            super.onCreateOptionsMenu(menu)
            menuInflater.inflate(R.menu.menu_profile_screen, menu)
            true
        }
    }

    /**
     * Only the Edit menu item reaches the first branch. The previous submission is disposed first,
     * so only the newest submission's result is observed. Because submitProfile returns null when
     * a validation fails, a failed attempt also leaves subscription set to null.
     */
    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        R.id.profile_submit -> {
            subscription?.dispose()
            subscription = submitProfile()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Destroying the screen cancels a pending submit and a pending profile load, so neither
        // updates views that are gone.
        subscription?.dispose()
        profileSubscription?.dispose()
    }

    /**
     * Called with the date chosen in the picker. It writes the date into the birthday field and
     * then immediately re-evaluates which age-restricted toggles to show.
     */
    override fun onDateSelected(calendarDate: GregorianCalendar) {
        // Locale.US keeps the digits and month names independent of the device locale, so the text
        // can be parsed back with the same pattern and locale in bindProfileData and
        // submitProfile.
        val formatter = SimpleDateFormat(getString(R.string.profile_date_format), Locale.US)
        inputBirthday.setText(formatter.format(calendarDate.time))

        // Moves focus to the mobile field once a date is picked, because the birthday field itself
        // only opens the picker when tapped.
        inputMobile.requestFocus()

        // Recomputes the age from the picked date, so the toggles appear or disappear before the
        // user submits. For example, a date 19 years back shows the card with lottery and hides
        // alcohol.
        updateAgeRestrictions(calendarDate)
    }

    /**
     * Binds the form to a loaded profile, or to null in SignUp mode. It sets up the adapters,
     * listeners and logging, then prefills each field, selects the gender and country, and sets
     * the toggles. The adapter setup must come before the selection code further down, which reads
     * the spinner's count and items.
     */
    private fun bindProfileData(profileData: ProfileData?) {
        // Stored so that submitProfile can copy alertType and loyaltyRFId back into the request.
        // In SignUp mode it is null, so both of those values are sent as null.
        this.profileData = profileData

        // spinners
        if (profileType == Profile.SignUp) {
            // On sign-up, focus starts on the email field. In Edit mode focus is left as it is,
            // because the form starts hidden during the load.
            inputLayoutEmail.requestFocus()
        }

        // Adapters have to be attached here, before the selection code below calls setSelection
        // and reads the spinner count. The gender entries come from R.array.gender_array, and
        // their order decides which positions count as M and F.
        ArrayAdapter.createFromResource(
            this,
            R.array.gender_array,
            R.layout.spinner_item_text
        )
            .also { adapter ->
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                spinnerGender.adapter = adapter
            }

        // The country adapter must be attached before countryList is built further down; without
        // it the count is zero and no country could be selected.
        ArrayAdapter.createFromResource(
            this,
            R.array.country_array,
            R.layout.spinner_item_text
        )
            .also { adapter ->
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                spinnerCountry.adapter = adapter
            }

        // date picker
        inputBirthday.setOnClickListener {
            // Focus is moved to the form container first, so the birthday field does not keep
            // focus or raise the keyboard while the dialog is open.
            profile.requestFocus()

            // The tag check skips showing a second picker when one is already attached, for
            // example after a quick double tap on the field.
            if (supportFragmentManager.findFragmentByTag("datePicker") == null) {
                // The chosen date is expected back through the DateSelectionListener callback that
                // this activity implements.
                val newFragment = DatePickerFragment()
                newFragment.show(supportFragmentManager, "datePicker")
            }
        }

        when (profileType) {
            Profile.SignUp -> {
                // Only SignUp shows this button and gives it a click handler; in Edit mode it
                // keeps its layout default and does nothing.
                signUpButton.visibility = View.VISIBLE
                signUpButton.setOnClickListener {
                    subscription?.dispose()
                    // As with the menu item, any earlier submission is disposed before the new one
                    // starts, and a failed validation leaves subscription as null.
                    subscription = submitProfile()
                }

                // The password field is shown only for sign-up, and that matches submitProfile,
                // which validates and sends a password only in that mode.
                inputLayoutPassword.visibility = View.VISIBLE
            }
            else -> {}
        }

        // One listener is shared by both spinners. It takes focus away from any text field and
        // hides the soft keyboard before the spinner's list opens.
        val hideKeyboardListener = object : View.OnTouchListener {
            override fun onTouch(view: View?, motionEvent: MotionEvent?): Boolean {
                // force the focus off of the edittext fields
                profile.requestFocus()
                this@ProfileActivity.hideKeyboard()
                // Returning false leaves the touch unconsumed, so the spinner still handles it and
                // opens its drop-down.
                return false
            }
        }

        // add touch listeners to spinners
        spinnerGender.setOnTouchListener(hideKeyboardListener)
        // The listener is attached to the country spinner as well, so either spinner closes the
        // keyboard.
        spinnerCountry.setOnTouchListener(hideKeyboardListener)

        // terms and conditions
        termsAndConditions.setOnClickListener {
            // Shows a fixed HTML agreement that is built inline as one string, passed with the
            // MIME type text/html. Nothing in it depends on the profile data, so the same text
            // appears in both modes.
            WebViewActivity.loadData(
                this, null, "\n" +
                        "<h1>Powered by AllPoints</h1>\n" +
                        "<h2>AllPoints Rewards End Users License Agreement</h2>\n" +
                        "<p>\n" +
                        "    This is an agreement between you (&quot;YOU&quot;) AND EXAMPLE LOYALTY COMPANY, TOGETHER\n" +
                        "    WITH ITS AFFILIATES AND SUBSIDIARIES (COLLECTIVELY, &quot;ALLPOINTS,&quot; &quot;WE&quot; or\n" +
                        "    &quot;US&quot;). Please read the following terms and conditions carefully. These terms, along\n" +
                        "    with the AllPoints Rewards Privacy Policy discussed below, (together, these terms and the\n" +
                        "    Privacy Policy are called the &quot;Terms&quot;), govern your access to and use of the AllPoints\n" +
                        "    Rewards mobile application (the &quot;Application&quot;) and any related interactive and\n" +
                        "    informational services made available to consumers (&quot;Services&quot;) on any media platform\n" +
                        "    (together, the Application and Services are called the &quot;Program&quot;), and constitute a\n" +
                        "    binding legal agreement between you, as a user of the Program, and AllPoints Rewards, the\n" +
                        "    provider of the Program (the &quot;Agreement&quot;). Your access to and use of the Program\n" +
                        "    requires your compliance with the Terms. By downloading the Application, or accessing and/or\n" +
                        "    using any portion of the Program, you agree to be bound by this Agreement.\n" +
                        "</p>\n" +
                        "<h3>LICENSE</h3>\n" +
                        "<p>\n" +
                        "    Subject to your compliance with the Terms, you may download and install one (1) copy of the\n" +
                        "    Application to your supported device, and access and use the Services, solely for your own\n" +
                        "    personal and non&#8211;commercial use. You may not: (i) copy, modify or distribute the\n" +
                        "    Application for any purpose; (ii) transfer, sublicense, lease, lend, rent or otherwise\n" +
                        "    distribute the Application or the Services to anyone else; (iii) reverse&#8211;engineer,\n" +
                        "    decompile or create derivative works of the Application or the Services; (iv) make the\n" +
                        "    functionality of the Application or the Services available to multiple users through any means;\n" +
                        "    (v) use multiple accounts per individual user per device; or (v) use the Application in any\n" +
                        "    unlawful manner, for any unlawful purpose, or in any manner inconsistent with the Terms.\n" +
                        "    Furthermore, you agree that you will NOT use the Application to:\n" +
                        "</p>\n" +
                        "<ol type=\"a\">\n" +
                        "    <li>\n" +
                        "        upload, download, post, email, transmit, store or otherwise make available any content that\n" +
                        "        is unlawful, harassing, threatening, harmful, tortious, defamatory, libelous, abusive,\n" +
                        "        violent, obscene, vulgar, invasive of another's privacy, hateful, racially or ethnically\n" +
                        "        offensive, or otherwise objectionable;\n" +
                        "    </li>\n" +
                        "    <li>stalk, harass, threaten or harm another;</li>\n" +
                        "    <li>\n" +
                        "        request personal or other information from a minor (any person under the age of 18 or such\n" +
                        "        other age as local law defines as a minor) who is not personally known to you, including but\n" +
                        "        not limited to any of the following: full name or last name, home address, zip/postal code,\n" +
                        "        telephone number, picture, email address, or the names of the minor&rsquo;s school,\n" +
                        "        church, athletic team or friends;\n" +
                        "    </li>\n" +
                        "    <li>\n" +
                        "        pretend to be anyone, or any entity, you are not \u2014 you may not impersonate or misrepresent\n" +
                        "        yourself as another person (including celebrities), entity, another Service participant, an\n" +
                        "        Apple employee, or a civic or government leader, or otherwise misrepresent your affiliation\n" +
                        "        with a person or entity, (Apple reserves the right to reject or block any nickname which\n" +
                        "        could be deemed to be an impersonation or misrepresentation of your identity, or a\n" +
                        "        misappropriation of another person&rsquo;s name or identity);\n" +
                        "    </li>\n" +
                        "    <li>\n" +
                        "        plan or engage in any illegal activity; and/or gather and store personal information on any\n" +
                        "        other users of the Service to be used in connection with any of the foregoing prohibited\n" +
                        "        activities;\n" +
                        "    </li>\n" +
                        "</ol>\n" +
                        "<p>\n" +
                        "    No other licenses or rights are granted to you by implication or otherwise under any\n" +
                        "    intellectual property rights owned or controlled by AllPoints Rewards or its licensors.\n" +
                        "</p>\n" +
                        "<h3>REGISTRATION</h3>\n" +
                        "<p>\n" +
                        "    In order to access certain features of the Services, you have to &quot;register&quot; (create a\n" +
                        "    &quot;Profile&quot;). To create an Account, you must be at least 16 years of age or older at the\n" +
                        "    time of registration, to participate in the Program. If you are younger than 18 years of age,\n" +
                        "    then you need to ensure that your parents' consent to your using the Services and redeeming\n" +
                        "    rewards. If you are 18 years of age or older, you may be eligible to view &quot;age\n" +
                        "    restricted&quot; content. You have control over the age restricted content through settings in\n" +
                        "    your profile. If you register, you will be asked to choose a user name and a password. You agree\n" +
                        "    not to disclose your password to anyone else and that you will be solely responsible for any\n" +
                        "    activities or actions taken under your Profile, whether or not authorized by you. Please notify\n" +
                        "    us immediately of any unauthorized use of your password or your Account. We are not liable for\n" +
                        "    any loss or damage from your failure to comply with these requirements. You agree that the\n" +
                        "    information you provide us will be true, accurate, current and complete. By creating a Profile\n" +
                        "    you consent to the use of: (i) electronic means to complete the Terms and to provide you with\n" +
                        "    any notices given pursuant to the Terms; and (ii) electronic records to store information\n" +
                        "    related to the Terms or your use of the Services.\n" +
                        "</p>\n" +
                        "<h3>TERMINATION</h3>\n" +
                        "<p>\n" +
                        "    AllPoints reserves the right, in its sole discretion, to terminate your access to the\n" +
                        "    Application and the related services or any portion thereof at any time, without notice.\n" +
                        "    Without limiting the foregoing, AllPoints shall have the right to immediately terminate or\n" +
                        "    suspend any of your passwords or accounts without notice, in the event of any conduct by you or\n" +
                        "    which AllPoints, in its sole discretion, considers to be unacceptable, or in the event of any\n" +
                        "    breach by you of this Agreement.  AllPoints may investigate any reported violation of its\n" +
                        "    policies and complaints, and take any appropriate action it deems appropriate at any time,\n" +
                        "    including without limitation, suspension or termination of access and/or use of the Licensed\n" +
                        "    Application.  Upon termination of the license, you shall cease all use of the Licensed\n" +
                        "    Application, and destroy any and all copies, full or partial, of the Licensed Application.  In\n" +
                        "    addition, AllPoints may, in its sole discretion and at any time, discontinue providing or limit\n" +
                        "    access to the Services (defined below).\n" +
                        "    <br/>\n" +
                        "    <br/>\n" +
                        "    Use of the Application is unauthorized in any jurisdiction that does not give effect to all\n" +
                        "    provisions of this Agreement.  You agree that no joint venture, partnership, employment, or\n" +
                        "    agency relationship exist between you and AllPoints as a result of this Agreement, or use of the\n" +
                        "    Application.\n" +
                        "</p>\n" +
                        "<h3>DEALS AND REWARDS</h3>\n" +
                        "<p>\n" +
                        "    Discounts and rewards may be made available to you in a variety of ways from participating third\n" +
                        "    party businesses(Partners). Terms and conditions for each Deal or Reward are communicated by the\n" +
                        "    Partner in the Fine Print located on the individual Deal or Reward detail screen.\n" +
                        "</p>\n" +
                        "<h3>ALERTS</h3>\n" +
                        "<p>\n" +
                        "    As part of the Services we provide, you may receive push notifications, home screen alerts, text\n" +
                        "    messages, emails or other types of messages directly sent to you outside or inside the\n" +
                        "    Application (&quot;Push Messages&quot;). You have control over the Push Messages settings, and\n" +
                        "    can opt in or out of these Push Messages through the Services or through the phone's operating\n" +
                        "    system. Please be aware that messaging fees may apply depending on the message plan you have\n" +
                        "    with your wireless carrier.\n" +
                        "</p>\n" +
                        "<h3>SERVICES; THIRD PARTY MATERIALS</h3>\n" +
                        "<p>\n" +
                        "    The Application may enable access to AllPoints' and third party services and web sites\n" +
                        "    (collectively and individually, &quot;Services&quot;).  Use of the Services may require Internet\n" +
                        "    access and you accept any additional terms of service thereto.  You must comply with any third\n" +
                        "    party terms of agreement when using the Application or accessing such Services.\n" +
                        "    <br/>\n" +
                        "    <br/>\n" +
                        "    You understand that by using any of the Services, you may encounter content that may be deemed\n" +
                        "    offensive, indecent, or objectionable, which content may or may not be identified as having\n" +
                        "    explicit language, and that the results of any search or entering of a particular URL may\n" +
                        "    automatically and unintentionally generate links or references to objectionable material.\n" +
                        "    Nevertheless, you agree to use the Services at your sole risk and that AllPoints shall not have\n" +
                        "    any liability to you for content that may be found to be offensive, indecent, or objectionable.\n" +
                        "    <br/>\n" +
                        "    <br/>\n" +
                        "    Certain Services may display, include or make available content, data, information, applications\n" +
                        "    or materials from third parties (&quot;Third Party Materials&quot;) or provide links to certain\n" +
                        "    third party web sites.  By using the Services, you acknowledge and agree that AllPoints is not\n" +
                        "    responsible for examining or evaluating the content, accuracy, completeness, timeliness,\n" +
                        "    validity, copyright compliance, legality, decency, quality or any other aspect of such Third\n" +
                        "    Party Materials or web sites. AllPoints does not warrant or endorse and does not assume and will\n" +
                        "    not have any liability or responsibility to you or any other person for any Services, Third\n" +
                        "    Party Materials or web sites, or for any other materials, products, or services of third\n" +
                        "    parties.  Third Party Materials and links to other web sites are provided solely as a\n" +
                        "    convenience to you.   You bear all risks associated with your access and use of any Third Party\n" +
                        "    Materials.  Further, links to Third Party Materials do not imply endorsement by or affiliation\n" +
                        "    of AllPoints with any third party or any third party web site, products and/or services.\n" +
                        "    <br/>\n" +
                        "    <br/>\n" +
                        "    Location data provided by any Services is for basic navigational purposes only and is not\n" +
                        "    intended to be relied upon in situations where precise location information is needed or where\n" +
                        "    erroneous, inaccurate or incomplete location data may lead to death, personal injury, property\n" +
                        "    or environmental damage. Alerts and/or notification data provided by any Services is for\n" +
                        "    convenience only and you understand that multiple factors including network availability may\n" +
                        "    affect notification data delivery, which is not guaranteed.  Neither AllPoints, nor any of its\n" +
                        "    content providers, guarantees the availability, accuracy, completeness, reliability, or\n" +
                        "    timeliness location data or notification data displayed by any Services.  YOUR USE OF ANY\n" +
                        "    LOCATION DATA FOR REAL TIME ROUTE GUIDANCE IS AT YOUR SOLE RISK.  LOCATION DATA MAY NOT BE\n" +
                        "    ACCURATE.  The Services may also provide access to Google Inc. (&quot;Google&quot;)'s Maps\n" +
                        "    program.  By using or accessing such Services, you agree to be bound by any of Google's\n" +
                        "    applicable terms of use or service.\n" +
                        "    <br/>\n" +
                        "    <br/>\n" +
                        "    You agree that Services contain proprietary content, information and material, that is protected\n" +
                        "    by applicable intellectual property and other laws, including without limitation copyright and\n" +
                        "    that you will not use such proprietary content, information or materials in any way whatsoever\n" +
                        "    except for permitted use of the Services.  No portion of the Services may be reproduced in any\n" +
                        "    form or by any means.  You agree not to modify, rent, lease, loan, sell, distribute, or create\n" +
                        "    derivative works based on the Services, in any manner, and you shall not exploit the Services in\n" +
                        "    any unauthorized way whatsoever, including but not limited to, by trespass or burdening network\n" +
                        "    capacity. You further agree not to use the Services in any manner to harass, abuse, stalk,\n" +
                        "    threaten, defame or otherwise infringe or violate the rights of any other party, and that\n" +
                        "    AllPoints is not in any way responsible for any such use by you, nor for any harassing,\n" +
                        "    threatening, defamatory, offensive or illegal messages or transmissions that you may receive as\n" +
                        "    a result of using any of the Services.\n" +
                        "    <br/>\n" +
                        "    <br/>\n" +
                        "    In addition, third party Services and Third Party Materials that may be accessed from, displayed\n" +
                        "    on or linked to or from your device are not available in all languages or in all countries.\n" +
                        "    AllPoints makes no representation that such Services and materials are appropriate or available\n" +
                        "    for use in any particular location. To the extent you choose to access such Services or\n" +
                        "    materials, you do so at your own initiative and are responsible for compliance with any\n" +
                        "    applicable laws, including but not limited to applicable local laws. AllPoints, and its\n" +
                        "    licensors, reserve the right to change, suspend, remove, or disable access to any Services at\n" +
                        "    any time without notice. In no event will AllPoints be liable for the removal of or disabling of\n" +
                        "    access to any such Services. AllPoints may also impose limits on the use of or access to certain\n" +
                        "    Services, in any case and without notice or liability.\n" +
                        "    <br/>\n" +
                        "    <br/>\n" +
                        "    You understand that AllPoints may offer integration of its own and/or with third party Services\n" +
                        "    for your convenience.  Further, you understand that AllPoints is not affiliated with or\n" +
                        "    otherwise sponsored by these third party services.  AllPoints makes no representation or\n" +
                        "    warranty regarding, the activities, products and services of, updates to, or privacy practices\n" +
                        "    of any third parties, which may differ from those of AllPoints.  The personal data you may\n" +
                        "    choose to give to such third party Services are not covered by AllPoints' Privacy Policy.  Some\n" +
                        "    third party companies may choose to share their personal data with AllPoints, in which case such\n" +
                        "    data sharing shall be governed by that third party's privacy policy.  The personal data you may\n" +
                        "    choose to give to AllPoints by means of downloading the Application or maintaining an account\n" +
                        "    with AllPoints shall be governed by AllPoints' Privacy Policy.\n" +
                        "</p>\n" +
                        "<h3>SUBMISSIONS</h3>\n" +
                        "<p>\n" +
                        "    All comments or materials submitted by you to AllPoints, its affiliates, and licensors through\n" +
                        "    the Services or Application, including without limitation, feedback, data, information,\n" +
                        "    testimonials, images, reviews, questions, comments, ideas, suggestions, or concepts,\n" +
                        "    know&#8211;how, techniques or methodologies contained within such content (collectively,\n" +
                        "    &quot;User Content&quot;) shall be received and treated by AllPoints, its affiliates and\n" +
                        "    licensors, on a non&#8211;confidential and unrestricted basis.  Further, by submitting such User\n" +
                        "    Content, you hereby grant AllPoints a non&#8211;exclusive, royalty free, perpetual, irrevocable\n" +
                        "    license to use, copy, reproduce, modify, display, perform, distribute, adapt, promote, publish,\n" +
                        "    edit, and translate, in any medium now known or later developed, the User Content, for any\n" +
                        "    purpose whatsoever, including without limitation, developing, marketing and selling products\n" +
                        "    and/or services incorporating such User Content.  You agree that your User Content will not\n" +
                        "    violate this Agreement or any third party rights, including without limitation, any\n" +
                        "    confidentiality, copyright, trademark, privacy or other personal or intellectual property or\n" +
                        "    proprietary right, and that your User Content will not cause injury to any person or entity, or\n" +
                        "    contain libelous or otherwise unlawful, threatening, abusive or obscene material, viruses,\n" +
                        "    commercial solicitations, or any form of &quot;spam.&quot;\n" +
                        "</p>\n" +
                        "<h3>NO WARRANTY</h3>\n" +
                        "<p>\n" +
                        "    EXCEPT WHERE EXPRESSLY PROVIDED OTHERWISE AND TO THE MAXIMUM EXTENT PERMITTED BY APPLICABLE LAW,\n" +
                        "    THE APPLICATION IS PROVIDED ON AN &quot;AS IS&quot; AND &quot;AS AVAILABLE&quot; BASIS, WITH ALL\n" +
                        "    FAULTS AND WITHOUT WARRANTY OF ANY KIND.  ALLPOINTS EXPRESSLY DISCLAIMS ALL WARRANTIES OF ANY\n" +
                        "    KIND, WHETHER EXPRESS OR IMPLIED, INCLUDING WITHOUT LIMITATION, ALL IMPLIED WARRANTIES OF\n" +
                        "    MERCHANTABILITY, OF SATISFACTORY QUALITY, OF FITNESS FOR A PARTICULAR PURPOSE, OF ACCURACY, OF\n" +
                        "    QUIET ENJOYMENT, AND OF NONINFRINGEMENT OF THIRD&#8211;PARTY RIGHTS.  FURTHER, ALLPOINTS MAKES\n" +
                        "    NO WARRANTY THAT: (A) THE APPLICATION WILL MEET YOUR REQUIREMENTS; (B) THE APPLICATION WILL BE\n" +
                        "    AVAILABLE ON AN UNINTERRUPTED, TIMELY, SECURE, OR ERROR&#8211;FREE BASIS; (C) THE RESULTS THAT\n" +
                        "    MAY BE OBTAINED FROM USE OF THE APPLICATION WILL BE ACCURATE, TIMELY, OR RELIABLE; (D) THE\n" +
                        "    QUALITY OF THE APPLICATION WILL MEET YOUR EXPECTATIONS; OR (E) DEFECTS IN THE APPLICATION WILL\n" +
                        "    BE CORRECTED.  ANY SERVICES, SOFTWARE OR CONTENT ACCESSED, USED, DOWNLOADED OR OTHERWISE\n" +
                        "    OBTAINED ON OR THROUGH THE APPLICATION IS USED BY YOU AT YOUR OWN RISK.  ALLPOINTS SHALL HAVE NO\n" +
                        "    RESPONSIBILITY OR LIABILITY FOR ANY DAMAGE TO YOUR COMPUTER SYSTEM OR LOSS OF DATA THAT RESULTS\n" +
                        "    FROM USE OF THE LICENSED APPLICATION.  NO ORAL OR WRITTEN INFORMATION OR ADVICE GIVEN BY\n" +
                        "    ALLPOINTS OR ITS AUTHORIZED REPRESENTATIVE SHALL CREATE A WARRANTY.  SHOULD THE APPLICATION\n" +
                        "    PROVE DEFECTIVE, YOU ASSUME THE ENTIRE COST OF ALL NECESSARY SERVICING, REPAIR, OR CORRECTION.\n" +
                        "    YOU FURTHER ACKNOWLEDGE THAT NEITHER APPLE NOR ALLPOINTS HAS ANY OBLIGATION WHATSOEVER TO\n" +
                        "    FURNISH ANY MAINTENANCE AND SUPPORT SERVICES WITH RESPECT TO THE LICENSED APPLICATION.\n" +
                        "</p>\n" +
                        "<h3>LIMITATION OF LIABILITY</h3>\n" +
                        "<p>\n" +
                        "    TO THE EXTENT NOT PROHIBITED BY LAW, IN NO EVENT SHALL ALLPOINTS BE LIABLE FOR ANY INCIDENTAL,\n" +
                        "    SPECIAL, INDIRECT OR CONSEQUENTIAL DAMAGES WHATSOEVER, INCLUDING, WITHOUT LIMITATION, DAMAGES\n" +
                        "    FOR LOSS OF PROFITS, LOSS OF DATA, BUSINESS INTERRUPTION OR ANY OTHER COMMERCIAL DAMAGES OR\n" +
                        "    LOSSES, OR PERSONAL INJURY, ARISING OUT OF OR RELATED TO YOUR ACCESS TO, USE OR INABILITY TO USE\n" +
                        "    THE APPLICATION OR SERVICES, HOWEVER CAUSED, REGARDLESS OF THE THEORY OF LIABILITY (CONTRACT,\n" +
                        "    TORT OR OTHERWISE) AND EVEN IF ALLPOINTS HAS BEEN ADVISED OF THE POSSIBILITY OF SUCH DAMAGES OR\n" +
                        "    LOSSES.  In no event shall AllPoints' total liability to you for all damages (other than as may\n" +
                        "    be required by applicable law in cases involving personal injury) exceed the amount of fifty\n" +
                        "    dollars ($50.00). The foregoing limitations will apply even if the above stated remedy\n" +
                        "    fails of its essential purpose.  Without limiting the generality of the foregoing, you\n" +
                        "    acknowledge that AllPoints, not Apple, is responsible for addressing any claims relating to the\n" +
                        "    Application and your use or possession of the Licensed Application, including without\n" +
                        "    limitation: (i) product liability claims; (ii) any claim that the Application fails to conform\n" +
                        "    to any applicable legal or regulatory requirement; and (iii) claims arising under consumer\n" +
                        "    protection or similar legislation.\n" +
                        "</p>\n" +
                        "<h3>LIMITATIONS</h3>\n" +
                        "<p>\n" +
                        "    SOME JURISDICTIONS DO NOT ALLOW THE EXCLUSION OF IMPLIED WARRANTIES OR LIMITATIONS ON APPLICABLE\n" +
                        "    STATUTORY RIGHTS OF A CONSUMER, FOR THE LIMITATION OF LIABILITY FOR PERSONAL INJURY, OR THE\n" +
                        "    DISCLAIMER OR EXCLUSION OF CERTAIN LIABILITIES, SO THE ABOVE LIMITATIONS MAY NOT APPLY TO YOU.\n" +
                        "    IF ANY DISCLAIMERS, EXCLUSIONS, OR LIMITATIONS SET FORTH IN THESE TERMS OF USE ARE HELD TO BE\n" +
                        "    LEGALLY INVALID, THEY SHALL ONLY APPLY TO THE EXTENT OF THEIR VALIDITY; FURTHER, ALL OTHER TERMS\n" +
                        "    AND CONDITIONS SHALL APPLY AND REMAIN IN FULL FORCE AND EFFECT.\n" +
                        "    <br/>\n" +
                        "    <br/>\n" +
                        "    You may not use or otherwise export or re&#8211;export the Application except as authorized by\n" +
                        "    United States law and the laws of the jurisdiction in which the Application was obtained.  In\n" +
                        "    particular, but without limitation, the Application may not be exported or re&#8211;exported (a)\n" +
                        "    into any U.S. embargoed countries, or countries that have been designated by the U.S. Government\n" +
                        "    as a &quot;terrorist supporting&quot; country, or (b) to anyone on the U.S. Treasury\n" +
                        "    Department's list of Specially Designated Nationals or the U.S. Department of Commerce Denied\n" +
                        "    Person's List or Entity List.  By using the Licensed Application, you represent and warrant that\n" +
                        "    you are not located in any such country or on any such list. You also agree that you will not\n" +
                        "    use these products for any purposes prohibited by United States law, including, without\n" +
                        "    limitation, the development, design, manufacture or production of nuclear, missiles, or chemical\n" +
                        "    or biological weapons.\n" +
                        "    <br/>\n" +
                        "    <br/>\n" +
                        "    The Application and related documentation are &quot;Commercial Items&quot;, as that term is\n" +
                        "    defined at 48 C.F.R. \u00a7 2.101, consisting of &quot;Commercial Computer Software&quot; and\n" +
                        "    &quot;Commercial Computer Software Documentation&quot;, as such terms are used in 48 C.F.R. \u00a7\n" +
                        "    12.212 or 48 C.F.R. \u00a7 227.7202, as applicable. Consistent with 48 C.F.R. \u00a7 12.212 or 48 C.F.R. \u00a7\n" +
                        "    227.7202&#8211;1 through 227.7202&#8211;4, as applicable, the Commercial Computer Software and\n" +
                        "    Commercial Computer Software Documentation are being licensed to U.S. Government end users (a)\n" +
                        "    only as Commercial Items and (b) with only those rights as are granted to all other end users\n" +
                        "    pursuant to the terms and conditions herein. Unpublished&#8211;rights reserved under the\n" +
                        "    copyright laws of the United States.\n" +
                        "    <br/>\n" +
                        "    <br/>\n" +
                        "    This Agreement is governed by and construed in accordance with the laws of the Commonwealth of\n" +
                        "    Virginia, without regard to its conflict of law principles. Regardless of where you access or\n" +
                        "    use the Licensed Application, you agree that any action at law or in equity arising out of or\n" +
                        "    relating to this Agreement shall be filed and adjudicated only in the federal or state courts\n" +
                        "    located in Norfolk, Virginia, and you hereby irrevocably and unconditionally consent and submit\n" +
                        "    to the exclusive jurisdiction and venue of such courts over any suit, action, or proceedings\n" +
                        "    arising out of this Agreement.  Your use of the Application may also be subject to other local,\n" +
                        "    state, national, or international laws.\n" +
                        "    <br/>\n" +
                        "    <br/>\n" +
                        "    Copyrights and Trademarks. Except where otherwise specified, the contents of the Application are\n" +
                        "    Copyright &#169; 2011 Example Loyalty Company.  All Rights Reserved. The AllPoints and\n" +
                        "    Example Loyalty Company names, marks, and logos are trademarks of Example Loyalty\n" +
                        "    Company. You may not use or frame any AllPoints name, trademark, logo or other proprietary\n" +
                        "    materials or content, without AllPoints' prior written consent.   All other trademarks, logos\n" +
                        "    and service marks are the property of their respective owners.   You acknowledge that, in the\n" +
                        "    event of any third party claim that the Application or your use or possession of the Application\n" +
                        "    infringes a third party's intellectual property rights, AllPoints, not Apple, will solely be\n" +
                        "    responsible for the investigation, defense, settlement and discharge of any such intellectual\n" +
                        "    property infringement claim.\n" +
                        "    <br/>\n" +
                        "    <br/>\n" +
                        "    The contents of the Application are subject to protection under U.S. and foreign copyright laws.\n" +
                        "    You are not permitted to use the copyrighted content outside of the normal functions of the\n" +
                        "    Application without the prior written consent of AllPoints.\n" +
                        "    <br/>\n" +
                        "    <br/>\n" +
                        "    Please direct any questions or comments to AllPoints in the form of an email to:\n" +
                        "    <a href=\"mailto:support@loyalty.example\">support@loyalty.example</a>\n" +
                        "    or by mail at:\n" +
                        "    <br/>\n" +
                        "    <br/>\n" +
                        "    Example Loyalty Company\n" +
                        "    <br/>\n" +
                        "    100 Sample Street, Suite 1.\n" +
                        "    <br/>\n" +
                        "    Anytown, ST 00000\n" +
                        "    <br/>\n" +
                        "    Attn: Legal Dept\n" +
                        "</p>\n" +
                        "<p>\n" +
                        "    Indemnity. You agree to defend, indemnify and hold AllPoints and its officers, directors,\n" +
                        "    employees, agents and affiliates harmless from any and all claims, proceedings, damages,\n" +
                        "    injuries, liabilities, losses, costs and expenses (including reasonable attorneys' fees and\n" +
                        "    litigation expenses), arising out of or relating to your use of the Licensed Application or your\n" +
                        "    violation of this Agreement.\n" +
                        "</p>\n" +
                        "<p>\n" +
                        "    Third Party Beneficiary. You acknowledge and agree that Apple and Apple's subsidiaries, are\n" +
                        "    third party beneficiaries of this Agreement, and that, upon your acceptance of these terms and\n" +
                        "    conditions, Apple will have the right (and will be deemed to have accepted the right) to enforce\n" +
                        "    this Agreement against you as a third party beneficiary thereof.\n" +
                        "</p>\n" +
                        "<p>Exhibit A</p>\n" +
                        "<p>PRIVACY POLICY</p>\n" +
                        "<p>\n" +
                        "    AllPoints considers protecting your personal data very important, and has developed this Privacy\n" +
                        "    Policy describing AllPoints' data collection policies and practices. You may choose to set up an\n" +
                        "    account with AllPoints by means provided in the Licensed Application. By using the Licensed\n" +
                        "    Application, or voluntarily sharing personally identifiable information by setting up an account\n" +
                        "    or accessing the Services, you agree to the Privacy Policy. IF YOU DO NOT AGREE TO THIS PRIVACY\n" +
                        "    POLICY, PLEASE DO NOT USE OR DOWNLOAD THE SERVICES OR LICENSED APPLICATION. AllPoints may revise\n" +
                        "    this Privacy Policy at any time. If AllPoints decides to revise this Privacy Policy, AllPoints\n" +
                        "    will make reasonable efforts to post the changes to this Privacy Policy on its Sites or in the\n" +
                        "    Licensed Application so that you are aware of the change(s). Any changes will be effective upon\n" +
                        "    posting as revised, and your continued use of the Licensed Application following the posting\n" +
                        "    will constitute your acceptance of the Privacy Policy as revised. The Licensed Application may\n" +
                        "    contain links to third&#8211;party web sites, products and services. This Privacy Policy only\n" +
                        "    applies to the Licensed Applications, our Sites and our collection and use of your information.\n" +
                        "    The linked web sites, products and services of third parties, and their collection and use of\n" +
                        "    your information, are governed by the privacy policies of such third parties. We encourage you\n" +
                        "    to learn about the privacy practices of those third parties.\n" +
                        "</p>\n" +
                        "<ol>\n" +
                        "    <li>\n" +
                        "        Collection of Personal Information. We do not require you to provide us with personally\n" +
                        "        identifiable information in order to use the Licensed Application. However, if you choose to\n" +
                        "        participate in certain activities offered through the Licensed Application, such as\n" +
                        "        accessing rewards, or creating an account with us, we may ask you to provide us with what is\n" +
                        "        generally called \"personally identifiable\" information (such as your name, email address,\n" +
                        "        postal mailing address, and home/mobile telephone number, etc.). In addition, you may have\n" +
                        "        the option of providing us with certain demographic information about yourself or your\n" +
                        "        household (such as age, gender, date of birth, household income, and interests)\n" +
                        "        (collectively, all such personally identifiable information \"Personal Information\"), and you\n" +
                        "        will have the ability to check the type of promotional communications you wish to receive\n" +
                        "        from us and the manner or medium in which you wish to receive them. There may be other\n" +
                        "        occasions not specifically identified in this Privacy Policy when we may ask you to provide\n" +
                        "        us with Personal Information. However, it will always be your decision whether to provide us\n" +
                        "        with your Personal Information, and you can always opt out of receiving promotional\n" +
                        "        communications from us as detailed in this Privacy Policy. In some cases, if you decline to\n" +
                        "        share such information with us, then we may not be able to provide you with certain\n" +
                        "        Services. There are different ways in which we may collect information when you use the\n" +
                        "        Licensed Application, including without limitation when you:\n" +
                        "        <ul>\n" +
                        "            <li>Use the Licensed Application to search for rewards and/or deals.</li>\n" +
                        "            <li>View, share, or redeem rewards and/or deals.</li>\n" +
                        "            <li>Create an account with us.</li>\n" +
                        "            <li>\n" +
                        "                Search for and check in at places or locations through the Licensed Application.\n" +
                        "            </li>\n" +
                        "            <li>Participate in certain programs, offers and promotions.</li>\n" +
                        "            <li>Accumulate and distribute reward points through your account.</li>\n" +
                        "        </ul>\n" +
                        "    </li>\n" +
                        "</ol>\n" +
                        "<ol>\n" +
                        "    <li>\n" +
                        "        Automatically Collected Information: When you use the Licensed Application or open one of\n" +
                        "        our emails, we use technology to automatically collect non&#8211;personally identifiable\n" +
                        "        information including:\n" +
                        "        <ul>\n" +
                        "            <li>Reward and deal activity (including requesting and claiming).</li>\n" +
                        "            <li>Search activity (including finding locations and getting directions).</li>\n" +
                        "            <li>Application activity (such as searches performed and features accessed).</li>\n" +
                        "            <li>\n" +
                        "                The dates and times that you use the Licensed Application or log in to your account.\n" +
                        "            </li>\n" +
                        "        </ul>\n" +
                        "    </li>\n" +
                        "</ol>\n" +
                        "<ol>\n" +
                        "    <li>\n" +
                        "        Favorites: If you use the rewards section of the Licensed Application, we will collect and\n" +
                        "        store the items that you claim, which locations are favorites, and your ratings for each\n" +
                        "        location, if any. We may also use that information to serve you tailored advertising, deals\n" +
                        "        or other content. We may from time to time share this information with our affiliates who\n" +
                        "        provide rewards through the Licensed Application.\n" +
                        "    </li>\n" +
                        "    <li>\n" +
                        "        Location Information: Use of the Licensed Application may include location&#8211;based\n" +
                        "        services. If you use those services, we may receive information about your location which we\n" +
                        "        may use to send you geographically relevant promotions or advertisements. You will have the\n" +
                        "        ability to turn off the location connection on your device according to your wireless device\n" +
                        "        and carrier settings. The Licensed Application may also provide access to Google Maps\n" +
                        "        API(s). By accessing Google Maps or other related Services, you agree to be bound by\n" +
                        "        Google's privacy policy, which is hereby incorporated by reference, currently available at:\n" +
                        "        http://www.google.com/privacy.html), as amended by Google from time to time.\n" +
                        "    </li>\n" +
                        "    <li>\n" +
                        "        Analytic Tools: We may use tools to better understand who is using the Licensed Application\n" +
                        "        and how they are using it. These track information such as time of use, web sites, rewards,\n" +
                        "        deals and advertisements visited, and time spent on each advertisement. We use this\n" +
                        "        information to manage and improve the Licensed Application and service contracts with our\n" +
                        "        vendors. We do not use such tools to collect or send device data to any third parties.\n" +
                        "    </li>\n" +
                        "    <li>\n" +
                        "        Email Information. We may place email links, tools and forms in the Licensed Application to\n" +
                        "        allow you to contact us or our vendors directly. The Personal Information you provide in\n" +
                        "        these links and forms, if any, is used to respond directly to your questions or comments. We\n" +
                        "        may also file your comments to improve our Sites, the Licensed Application, products, or\n" +
                        "        process, or review and discard the Personal Information. All information, other than the\n" +
                        "        Personal Information that you send to AllPoints using these email links, tools or forms,\n" +
                        "        will not be considered or treated as confidential information. Do not send us any\n" +
                        "        information, ideas, suggestions, proposals, or comments that you consider confidential or\n" +
                        "        that you want to be treated as confidential.\n" +
                        "    </li>\n" +
                        "    <li>\n" +
                        "        Use of Your Personal Information. We use Personal Information to respond to your inquiries,\n" +
                        "        improve our marketing and promotional efforts, to analyze the Licensed Application and\n" +
                        "        service offers, and to customize our Sites, Services and the Licensed Application. We may\n" +
                        "        use Personal Information to deliver information to you and to contact you regarding\n" +
                        "        administrative notices. We may also use Personal Information to resolve disputes and\n" +
                        "        troubleshoot problems. We may also use Personal Information and other collected information\n" +
                        "        as follows.\n" +
                        "    </li>\n" +
                        "</ol>\n" +
                        "<ul>\n" +
                        "    <li>\n" +
                        "        Operate, maintain, deliver, and communicate with you about the rewards, deals,\n" +
                        "        advertisements, content, and promotional offerings found through use of the Licensed\n" +
                        "        Application.\n" +
                        "    </li>\n" +
                        "    <li>Manage and store rewards information.</li>\n" +
                        "    <li>Monitor the effectiveness of marketing campaigns.</li>\n" +
                        "    <li>Aggregate usage metrics.</li>\n" +
                        "    <li>Improve the way the Licensed Application works and looks.</li>\n" +
                        "    <li>Improve our marketing and promotional efforts.</li>\n" +
                        "    <li>Provide you with custom, personalized reward promotions and advertisements.</li>\n" +
                        "    <li>Notify you if you win a sweepstakes.</li>\n" +
                        "    <li>Send you messages relating to use of the Licensed Application.</li>\n" +
                        "    <li>\n" +
                        "        For other non&#8211;marketing or administrative purposes (such as customer service\n" +
                        "        purposes).\n" +
                        "    </li>\n" +
                        "</ul>\n" +
                        "<p>\n" +
                        "    AllPoints may provide services for the Licensed Application through contractual arrangements\n" +
                        "    with affiliates, service providers, partners and other third parties (\"Service Partners\").\n" +
                        "    AllPoints and its Service Partners use your Personal Information to operate and deliver their\n" +
                        "    products and services. Unless otherwise agreed by you in a separate agreement, AllPoints'\n" +
                        "    Service Partners may not use your Personal Information to inform you of other products or\n" +
                        "    services available from those Service Partners. If you access email or text communications from\n" +
                        "    us via a wireless device, you understand that your wireless carrier's standard rates apply to\n" +
                        "    these messages, and that you may change your mind at any time and elect to not receive such\n" +
                        "    messages. You also represent that you are the owner or authorized user of the wireless device on\n" +
                        "    which the messages may be received, and that you understand and are authorized to approve the\n" +
                        "    applicable charges.\n" +
                        "</p>\n" +
                        "<ol>\n" +
                        "    <li>\n" +
                        "        Marketing Affliates: From time to time we share Personal Information with our affiliates or\n" +
                        "        for their marketing or promotional uses. If you choose to participate in the rewards\n" +
                        "        program, then we will share the information you provide with the advertiser who provided the\n" +
                        "        reward or deal. Also, you may be given the option to register with a rewards or promotional\n" +
                        "        program of one of our affiliates, or sign up for an affiliate's newsletter. AllPoints does\n" +
                        "        not rent, sell, or share Personal Information about you with non&#8211;affiliated companies\n" +
                        "        without your consent or unless we have a good faith belief that access, use, preservation,\n" +
                        "        or disclosure is reasonably necessary to: (a) satisfy any law, regulation, legal process or\n" +
                        "        enforceable governmental request, (b) enforce any applicable Terms of Use or agreements\n" +
                        "        (including investigation of potential violations thereof), or (c) detect, prevent or\n" +
                        "        otherwise address fraud, security, or technical issues.\n" +
                        "    </li>\n" +
                        "    <li>\n" +
                        "        Non&#8211;Personally Identifiable Information: We may share non&#8211;personally\n" +
                        "        identifiable information with our affiliates when you interact with our promotional content\n" +
                        "        on their web sites. An affiliate may match the non&#8211;personally identifiable information\n" +
                        "        we provide with Personal Information you have previously provided to that affiliate. We also\n" +
                        "        may share such non&#8211;personally identifiable information with third&#8211;party ad\n" +
                        "        servers, ad networks, and data exchanges (\"Ad Partners\") so that they can tailor their\n" +
                        "        advertisements to your apparent interests and deliver those advertisements to you while you\n" +
                        "        are either using the Licensed Application or on third&#8211;party web sites. However, we do\n" +
                        "        not share Personal Information with Ad Partners, and we do not permit Ad Partners to collect\n" +
                        "        Personal Information about you from the Licensed Application.\n" +
                        "    </li>\n" +
                        "    <li>\n" +
                        "        Exceptions: We may disclose Personal Information about you if required to do so by law or in\n" +
                        "        the good&#8211;faith belief that such action is necessary to comply with local, state, or\n" +
                        "        federal laws or to respond to a court order, judicial or other governmental subpoena or\n" +
                        "        warrant, or in the event of bankruptcy proceedings. We also reserve the right to share\n" +
                        "        information that we believe, in good faith, is appropriate or necessary to take precautions\n" +
                        "        against liability, protect us or our affiliates from fraudulent, abusive, or unlawful uses,\n" +
                        "        investigate and defend ourselves against any third&#8211;party claims or allegations, assist\n" +
                        "        government enforcement agencies, protect the security or integrity of the Licensed\n" +
                        "        Application, and to protect our rights, property, or safety and those of our affiliates and\n" +
                        "        others.\n" +
                        "    </li>\n" +
                        "    <li>\n" +
                        "        Opt&#8211;Out Policy. If you sign up for an account with us, you may modify, correct, or\n" +
                        "        delete your Personal Information and preferences at any time by going to your \"Profile\"\n" +
                        "        section in the Licensed Application or by contacting us. To protect your privacy and\n" +
                        "        security, we require you to enter your email address and password before allowing access to\n" +
                        "        your Profile. If you no longer wish to receive email or text alerts and other special offers\n" +
                        "        from us you can opt&#8211;out by either following the instructions included in each email or\n" +
                        "        text, changing your preferences in your Profile, or by contacting us. If you cease to\n" +
                        "        consent or affirmatively revoke consent for our collection of Personal Information as\n" +
                        "        detailed in this Privacy Policy, we will take reasonably prompt steps to cease all such use.\n" +
                        "        Please note we do not control communications between you and affiliates or other third\n" +
                        "        parties. Please refer to such third party in order to determine their opt&#8211;out\n" +
                        "        procedures.\n" +
                        "    </li>\n" +
                        "    <li>\n" +
                        "        Access and Integrity of Stored Personal Information. The Personal Information you provide to\n" +
                        "        AllPoints during use of the Licensed Application is shown in your account settings. You can\n" +
                        "        help AllPoints maintain the accuracy of your information by updating your account settings\n" +
                        "        any time your Personal Information changes. If you wish to delete the Personal Information\n" +
                        "        that you have provided, subject to your understanding that certain deletions may affect our\n" +
                        "        ability to provide the AllPoints services you have requested, please send us an email at:\n" +
                        "        <a href=\"mailto:support@loyalty.example\">support@loyalty.example</a>.\n" +
                        "    </li>\n" +
                        "    <li>\n" +
                        "        Links. Use of the Licensed Application may include links to other applications or sites.\n" +
                        "        This Privacy Policy applies to the Licensed Application only. Any information you submit to\n" +
                        "        linked sites or other applications will be subject to the privacy policies of those sites or\n" +
                        "        applications, if any. You should review those policies carefully before providing any\n" +
                        "        information to these linked sites or applications.\n" +
                        "    </li>\n" +
                        "    <li>\n" +
                        "        Security. AllPoints undertakes reasonable and appropriate steps to protect Personal\n" +
                        "        Information from unauthorized or accidental access, disclosure, misuse or processing, or\n" +
                        "        from alteration, destruction, or loss. However, as no security measures are perfect or\n" +
                        "        impenetrable, we cannot guarantee the security of any information you transmit to us.\n" +
                        "    </li>\n" +
                        "    <li>\n" +
                        "        Children's Privacy Protecting the privacy of young children is especially important. For\n" +
                        "        that reason, we do not knowingly collect or maintain information from persons under 13 years\n" +
                        "        of age, and no part of the Licensed Application is structured to attract anyone under 13. If\n" +
                        "        you are under 13 years of age, please do not use or access the Licensed Application at any\n" +
                        "        time or in any manner. If we learn that Personal Information of persons under 13 years of\n" +
                        "        age has been collected through the Licensed Application without verified parental consent,\n" +
                        "        then we will take the appropriate steps to delete this information.\n" +
                        "    </li>\n" +
                        "    <li>\n" +
                        "        Special Note to International Users The Licensed Application is hosted in the United States\n" +
                        "        and is intended for and directed to users in the U.S. If you are a consumer using the\n" +
                        "        Licensed Application from the European Union, Asia, or any other region with laws or\n" +
                        "        regulations governing personal data collection, use, and disclosure that differ from U.S.\n" +
                        "        laws, please be advised that through your continued use of the Licensed Application, which\n" +
                        "        are governed by U.S. law and this Privacy Policy, you are transferring your personal\n" +
                        "        information to the U.S., and you consent to that transfer.\n" +
                        "    </li>\n" +
                        "    <li>\n" +
                        "        Notice of Privacy Rights to California Residents CALIFORNIA USERS: YOUR CALIFORNIA PRIVACY\n" +
                        "        RIGHTS For residents of California Only. Section 1798.83 of the California Civil Code\n" +
                        "        requires select businesses to disclose policies relating to the sharing of certain\n" +
                        "        categories of customers' personal information with third&#8211;parties. Those businesses are\n" +
                        "        required to accept such requests from customers but are only required to honor one request\n" +
                        "        per calendar year. Businesses have thirty (30) days to respond to each inquiry. Each\n" +
                        "        inquiring customer will receive an explanation of the categories of customer information\n" +
                        "        shared and the names and addresses of the third&#8211;party businesses. In limited\n" +
                        "        circumstances, customers' failure to submit requests in the manner specified will not\n" +
                        "        require a response from the business. If you are a current California resident and have\n" +
                        "        provided your Personal Information to AllPoints, you may request such disclosure from\n" +
                        "        AllPoints by sending correspondence noting your name, address, and email address. You must\n" +
                        "        also include a request that AllPoints provide such disclosure to you by using the following\n" +
                        "        or similar verbiage: \"I request that AllPoints provide its third&#8211;party information\n" +
                        "        sharing disclosures required by section 1798.83 of the California Civil Code.\" The request\n" +
                        "        may be made by email or standard email to the address found below.\n" +
                        "    </li>\n" +
                        "    <li>Contact Information. If you have any questions or complaints regarding how your Personal\n" +
                        "    Information is treated under this Privacy Policy or generally about the implementation of the\n" +
                        "    principles of this policy, we encourage you to first contact us by email at:\n" +
                        "    <a href=\"mailto:support@loyalty.example\">support@loyalty.example</a> or by mail at:\n" +
                        "    </li>\n" +
                        "</ol>\n" +
                        "<p>\n" +
                        "    Example Loyalty Company\n" +
                        "    <br/>\n" +
                        "    100 Sample Street, Suite 1.\n" +
                        "    <br/>\n" +
                        "    Anytown, ST 00000\n" +
                        "    <br/>\n" +
                        "    Attn: Privacy\n" +
                        "</p>\n",
                "text/html", null, null, ""
            )
        }

        // info
        infoBtn.setOnClickListener { view1 ->
            DealDialogs.createDialog(view1.context, getString(R.string.mailing_info))
                .setPositiveButton(getString(R.string.got_it), null)
                .show()
        }

        // logging
        when (profileType) {
            // SignUp mode logs an extra select-content event under ScreenNames.signUp. The profile
            // event at the end of this method is logged in both modes, so one sign-up bind sends
            // two events.
            Profile.SignUp -> {
                val firebaseAnalytics = AllPointRewardsApplication.getInstance().firebaseAnalytics
                val bundle = Bundle()
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, ScreenNames.signUp)
                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)
            }
            else -> {}
        }

        // fields
        inputMobile.setText(profileData?.mobile)
        // Each bind helper gets the loaded value, or null on sign-up, together with its field and
        // layout. The mobile text is set directly just before this point.
        bindEmailField(
            profileData?.email,
            inputEmail,
            inputLayoutEmail
        )
        // Unlike the other helpers, the password helper gets no stored value, so a loaded profile
        // never prefills it.
        bindNewPasswordField(
            inputPassword,
            inputLayoutPassword
        )
        bindFirstNameField(
            profileData?.firstName,
            inputFirstname,
            inputLayoutFirstname
        )
        bindLastNameField(
            profileData?.lastName,
            inputLastname,
            inputLayoutLastname
        )
        // The birthday is only prefilled, not bound like the other fields; later changes come
        // through the date picker and onDateSelected.
        prefillTextField(
            profileData?.birthday,
            inputBirthday,
            inputLayoutBirthday
        )
        bindAddressField(
            profileData?.address,
            inputAddress,
            inputLayoutAddress
        )
        // The postal code value, its field and layout, and the country spinner are passed
        // together, so the helper works with the postal code and the selected country at the same
        // time.
        bindCountrySpinner(
            profileData?.zipCode,
            inputZipcode,
            inputLayoutPostalCode,
            spinnerCountry
        )

        // fetch country name
        val initialSelection =
            profileData?.country?.let { getLocalizedCountryName(it) }
                ?: getLocalizedCountryName(getLocaleCountry())
                ?: getString(R.string.united_states)

        // A stored "M" selects position 1, "F" selects position 2, and anything else, including
        // null on sign-up, selects position 0. This mirrors the Sex mapping in submitProfile.
        when (profileData?.gender) {
            "M" -> spinnerGender.setSelection(1)
            "F" -> spinnerGender.setSelection(2)
            else -> spinnerGender.setSelection(0)
        }

        // Collects the display text of every spinner row so the localized name chosen above can be
        // matched against it. For example, a 3-row adapter gives a list of 3 strings at indices 0,
        // 1 and 2.
        val countryList = 0.until(spinnerCountry.count).map {
            spinnerCountry.getItemAtPosition(it).toString()
        }

        // set country
        countryList.indexOf(initialSelection)
            .takeIf { it != -1 }
            ?.run { spinnerCountry.setSelection(this) }

        // Holds the TextWatcher returned by the most recent phone field bind. The listener below
        // captures this local, hands the previous watcher to each new bind call and stores the one
        // that call returns.
        var disposeObserver: TextWatcher? = null

        // rebind the phone number field whenever another country is picked
        spinnerCountry.onItemSelectedListener =
            chainItemSelectedListener(
                spinnerCountry.onItemSelectedListener,
                object : AdapterView.OnItemSelectedListener {
                    // Runs on every country selection, including the one made by setSelection
                    // above, and rebinds the phone field for the new country while keeping any
                    // number already typed.
                    override fun onItemSelected(
                        parent: AdapterView<*>,
                        view: View?,
                        position: Int,
                        id: Long
                    ) {
                        // When view is null, the safe call gives null and toString turns it into
                        // the text "null". That text still goes to the lookup, and any null result
                        // from the lookup falls back to UNITED_STATES below.
                        val currentCountry = countryFromLocalizedName(
                            (view as TextView?)?.text.toString()
                        )
                        // The current phone text is passed in, so switching countries reformats or
                        // re-checks the number already typed instead of clearing it. The same
                        // UNITED_STATES fallback is used in submitProfile, so binding and
                        // validation agree on the country.
                        disposeObserver = bindPhoneNumberField(
                            inputMobile,
                            inputLayoutMobile,
                            currentCountry ?: Country.UNITED_STATES,
                            inputMobile.text.toString(),
                            disposeObserver
                        )
                    }

                    // An empty selection changes nothing, and the phone binding from the last
                    // selection stays in place.
                    override fun onNothingSelected(parent: AdapterView<*>) = Unit
                }
            )

        // toggles
        toggleSwitchAlcohol.isChecked = profileData?.alcohol ?: false
        // Sign-up has no profileData, so all three switches start unchecked.
        toggleSwitchLottery.isChecked = profileData?.lottery ?: false
        toggleSwitchTobacco.isChecked = profileData?.tobacco ?: false

        // determine if the user is age restricted
        val birthDayString = profileData?.birthday
        // Picks the calendar used for the first age check. It is the stored birthday when one is
        // present and parses; otherwise it is the fallback date built below.
        val userBirthDay = if (birthDayString != null) {
            // The stored text is parsed with the same pattern and locale that onDateSelected uses
            // to write it. Text that does not match throws, the catch turns that into null, and
            // the null leads to the fallback.
            val parsedBirthdate = try {
                SimpleDateFormat(getString(R.string.profile_date_format), Locale.US)
                    .parse(birthDayString)
            } catch (e: Exception) {
                null
            }
            // Copies the parsed Date into a GregorianCalendar, because updateAgeRestrictions reads
            // the year, month and day fields from a calendar.
            parsedBirthdate?.let {
                GregorianCalendar().apply {
                    time = it
                }
            }
        } else {
            // No stored birthday, which is always the case on sign-up, leads to the same fallback
            // as an unparsable one.
            null
        } ?: GregorianCalendar().let {
            // The fallback is today's date one year earlier. updateAgeRestrictions computes age 1
            // from it, since the month and day match today, so the card and all toggles start
            // hidden until a birthday is chosen.
            GregorianCalendar(it.get(Calendar.YEAR) - 1, it.get(Calendar.MONTH), it.get(Calendar.DATE))
        }
        // Applies the initial visibility. After this, onDateSelected is the only place that
        // changes it.
        updateAgeRestrictions(userBirthDay)

        // Logged on every bind in both modes, after the SignUp-only event above.
        val firebaseAnalytics = AllPointRewardsApplication.getInstance().firebaseAnalytics
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, ScreenNames.profile)
        firebaseAnalytics.logEvent(
            FirebaseAnalytics.Event.SELECT_CONTENT, bundle
        )
    }

    /**
     * Builds a retailer request from this context and getRetailerName, then returns a Single of
     * the stored profile. Nothing is sent until onCreate subscribes, and disposing that
     * subscription stops the result from being delivered.
     */
    private fun requestProfile(): Single<ProfileData> {
        // api call
        val profileRequest = ConsumerRequestFactory.createRetailerRequest(this, this.getRetailerName())
        // Retrofit builds a new service proxy on each call; nothing here caches it.
        val service = retrofit.create(ConsumerService::class.java)

        // withConnectivity wraps the raw call, ProfileDetailErrorMapper is applied through
        // flatMap, and ProfileDetailMapper then turns the remaining success value into
        // ProfileData. Any error along the way reaches the error handler in onCreate, and
        // bindProfileData is not called.
        return withConnectivity(service.getProfile(profileRequest))
            .flatMap(ProfileDetailErrorMapper)
            .map(ProfileDetailMapper)
    }

    /**
     * Computes whole years of age from the given birthday to today and shows or hides the toggles
     * in three bands: 21 and over, 18 to 20, and under 18. A birthday in the future gives a
     * negative age, which falls into the under-18 band.
     */
    private fun updateAgeRestrictions(calendar: GregorianCalendar) {
        // calculate age
        val today = GregorianCalendar()
        // The age starts as the difference in years. It is reduced by one if this year's birthday
        // has not yet come, meaning an earlier month today, or the same month and an earlier day.
        val thisYear = today.get(Calendar.YEAR)
        val birthdayYear = calendar.get(Calendar.YEAR)
        var age = thisYear - birthdayYear
        // && binds tighter than ||, so this reads as "earlier month, or same month and earlier
        // day". Example: the year difference is 21, the birth month is the same as today and the
        // birth day is 15 while today is the 10th, so age becomes 20 and the 18 to 20 branch runs.
        // Both months are zero-based Calendar.MONTH values, so the comparison is consistent.
        if ((today.get(Calendar.MONTH) < calendar.get(Calendar.MONTH)) ||
            (today.get(Calendar.MONTH) == calendar.get(Calendar.MONTH)) && (today.get(Calendar.DATE) < calendar.get(Calendar.DATE))
        ) {
            age--
        }

        // update views
        if (age >= 21) {
            // From 21 up, the card and all three toggle pairs are shown.
            ageRestrictedContent.visibility = View.VISIBLE

            toggleTextAlcohol.visibility = View.VISIBLE
            toggleSwitchAlcohol.visibility = View.VISIBLE

            toggleTextTobacco.visibility = View.VISIBLE
            toggleSwitchTobacco.visibility = View.VISIBLE

            toggleTextLottery.visibility = View.VISIBLE
            toggleSwitchLottery.visibility = View.VISIBLE
        } else if (age in 18..20) {
            // tobacco is offered to 18-20 year olds only in the partner build
            val isPartnerFlavor = "riiser".contains("partnerrewards")
            // For 18 to 20 the card stays visible with lottery shown and alcohol hidden, and the
            // tobacco pair follows the flag computed above.
            ageRestrictedContent.visibility = View.VISIBLE

            toggleTextAlcohol.visibility = View.GONE
            toggleSwitchAlcohol.visibility = View.GONE

            toggleTextTobacco.visibility = if (isPartnerFlavor) View.VISIBLE else View.GONE
            toggleSwitchTobacco.visibility = if (isPartnerFlavor) View.VISIBLE else View.GONE

            toggleTextLottery.visibility = View.VISIBLE
            toggleSwitchLottery.visibility = View.VISIBLE
        } else {
            // Below 18, including the one-year-ago fallback used when no birthday is known, the
            // card and every toggle pair are hidden.
            ageRestrictedContent.visibility = View.GONE

            toggleTextAlcohol.visibility = View.GONE
            toggleSwitchAlcohol.visibility = View.GONE

            toggleTextTobacco.visibility = View.GONE
            toggleSwitchTobacco.visibility = View.GONE

            toggleTextLottery.visibility = View.GONE
            toggleSwitchLottery.visibility = View.GONE
        }
    }

    /**
     * Validates the input fields one after another.
     * If all pass, the api request is assembled and sent and its subscription is returned;
     * otherwise null is returned.
     */
    private fun submitProfile(): Disposable? =
        UnitRight
            .flatMap {
                // UnitRight starts the chain as a success, so this first check always runs. Each
                // later flatMap runs only while every earlier step returned a Right, so the first
                // failing field stops the chain, no later field is checked and no request is
                // built.
                validateEmailField(inputEmail, inputLayoutEmail)
            }
            .flatMap {
                // Only SignUp checks the password. Edit passes UnitRight straight through, which
                // matches the password field being shown only on sign-up.
                when (profileType) {
                    Profile.SignUp ->
                        validateNewPasswordField(
                            inputPassword,
                            inputLayoutPassword
                        )
                    Profile.Edit -> UnitRight
                }
            }
            .flatMap {
                validateFirstNameField(
                    inputFirstname,
                    inputLayoutFirstname
                )
            }
            .flatMap {
                validateLastNameField(
                    inputLastname,
                    inputLayoutLastname
                )
            }
            .flatMap {
                // The birthday must pass here before the map step further down parses it with the
                // display pattern to build BirthDate.
                validateBirthdayField(
                    inputBirthday,
                    inputLayoutBirthday
                )
            }
            .flatMap {
                // The country is read from the spinner's selected text. If the lookup finds
                // nothing it falls back to UNITED_STATES, the same fallback the phone field
                // binding uses, so validation follows the rules the field was bound with.
                val country =
                    countryFromLocalizedName(
                        spinnerCountry.selectedItem.toString()
                    )
                validatePhoneNumberField(
                    inputMobile,
                    inputLayoutMobile,
                    country ?: Country.UNITED_STATES
                )
            }
            .flatMap {
                // The address is validated after the phone number, so when several fields fail,
                // the earlier field in this order stops the chain.
                validateAddressField(inputAddress, inputLayoutAddress)
            }
            .flatMap {
                // The postal code check also receives the country spinner, so it can consider the
                // selected country, as bindCountrySpinner does for the same field.
                validatePostalCodeField(
                    inputZipcode,
                    inputLayoutPostalCode,
                    spinnerCountry
                )
            }
            .map {
                // api call
                val service = retrofit.create(ConsumerService::class.java)
                // Sign-up and update share this base request, whereas requestProfile uses a
                // retailer request. Every field set below is copied from the current views when
                // the user submits.
                val createConsumerRequest = ConsumerRequestFactory.createBaseRequest(this)

                // Sent in both modes. In Edit mode it is whatever was prefilled from the profile
                // or typed since.
                createConsumerRequest.EmailId = inputEmail.text.toString()

                when (profileType) {
                    // The password is copied only for SignUp, so an update request carries no
                    // Password value from this code.
                    Profile.SignUp -> createConsumerRequest.Password = inputPassword.text.toString()
                    else -> {
                    }
                }

                // The names are sent as typed. Only their validators above decide whether the
                // values are acceptable.
                createConsumerRequest.FirstName = inputFirstname.text.toString()
                createConsumerRequest.LastName = inputLastname.text.toString()

                // The birthday is stored in the field in the display pattern, but is sent in this
                // slash-separated pattern. For example, the fifth of March comes out as the
                // four-digit year followed by /03/05.
                val wireDateFormatter = SimpleDateFormat("yyyy'/'MM'/'dd", Locale.US)
                val displayDateFormatter =
                    SimpleDateFormat(getString(R.string.profile_date_format), Locale.US)
                // Parses with the same pattern and US locale that onDateSelected used to write the
                // field, which validateBirthdayField has already checked earlier in the chain.
                val inputDate = displayDateFormatter.parse(inputBirthday.text.toString())
                // Date.time is a millisecond count, and SimpleDateFormat.format accepts such a
                // number and formats the same instant again.
                createConsumerRequest.BirthDate = wireDateFormatter.format(inputDate.time)

                createConsumerRequest.CellNumber = inputMobile.text.toString()

                // The selected row's text is compared with the localized gender strings. The male
                // text gives "M", the female text gives "F", and any other row gives "U", which
                // mirrors the positions selected in bindProfileData.
                createConsumerRequest.Sex = when (spinnerGender.selectedItem.toString()) {
                    getString(R.string.gender_male) -> "M"
                    getString(R.string.gender_female) -> "F"
                    else -> "U"
                }

                createConsumerRequest.AddressLine1 = inputAddress.text.toString()
                createConsumerRequest.PostalCode = inputZipcode.text.toString()
                // getCountryCode turns the displayed localized name into the country value the
                // request carries, so the spinner text is never sent as it is.
                createConsumerRequest.Country =
                        getCountryCode(spinnerCountry.selectedItem.toString())

                // age restrictions
                createConsumerRequest.RestrictedContents = RestrictedCategoryResponse(
                    null, null, null,
                    listOf(
                        // alcohol
                        // The ids 1, 2 and 3 stand for alcohol, tobacco and lottery in this
                        // request. Each entry carries its switch's state, including switches
                        // hidden by updateAgeRestrictions.
                        RestrictedCategory(1.0, getString(R.string.alcohol), toggleSwitchAlcohol.isChecked),
                        // tobacco
                        RestrictedCategory(2.0, getString(R.string.tobacco), toggleSwitchTobacco.isChecked),
                        // lottery
                        RestrictedCategory(3.0, getString(R.string.lottery), toggleSwitchLottery.isChecked)
                    )
                )

                // optional fields
                createConsumerRequest.DeviceToken = "0"

                // Both values are copied from the loaded profile so an update sends them back. On
                // sign-up profileData is null, so both are null.
                createConsumerRequest.AlertType = profileData?.alertType
                createConsumerRequest.LoyaltyRFId = profileData?.loyaltyRFId

                // complete api request
                val dialog = Ref.ObjectRef<ProgressDialog?>()
                // This when is the last expression of map, so the Disposable returned by subscribe
                // becomes the Right value, and fold hands it back to the caller.
                when (profileType) {
                    Profile.SignUp ->
                        withConnectivity(service.postConsumer(createConsumerRequest))
                            .flatMap(CreateConsumerErrorMapper)
                            .compose(wrapSingleWithCallbacks(
                                { // convert progress bar into progress dialog
                                    // The inline progress bar is hidden first so that only the
                                    // dialog indicates progress. The same dialog holder goes to
                                    // the show and dismiss actions, so whatever dialog the show
                                    // action stores can be reached by the dismiss action.
                                    progressBar.visibility = View.GONE
                                    // invoke() runs the show action at once inside this callback.
                                    // The dismiss action is passed as the second callback object
                                    // itself, which wrapSingleWithCallbacks invokes.
                                    ShowCreatingAccountAction(dialog, this).invoke()
                                },
                                DismissCreatingAccountAction(dialog, this)
                            ))
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                // Sign-up success stores the login, sets the result, finishes this
                                // screen and launches any follow-up intent.
                                SignUpConsumer(createConsumerRequest, this),
                                { error ->
                                    Some(error).getOrNull()?.let(createCombinedErrorHandler { }) ?: None
                                }
                            )
                    // The update's success handler confirms the save, and its dialog closes the
                    // screen.
                    Profile.Edit ->
                        withConnectivity(service.updateConsumer(createConsumerRequest))
                            .flatMap(ConsumerErrorMapper)
                            .compose(wrapSingleWithCallbacks(
                                { // convert progress bar into progress dialog
                                    // Same arrangement as sign-up, but with the updating-account
                                    // show and dismiss actions. They also share one holder, which
                                    // is created fresh for each submit.
                                    progressBar.visibility = View.GONE
                                    // invoke() runs the show action immediately. The matching
                                    // dismiss action is passed directly as the second callback.
                                    ShowUpdatingAccountAction(dialog, this).invoke()
                                },
                                DismissUpdatingAccountAction(dialog, this)
                            ))
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                ProfileUpdateConsumer(createConsumerRequest, this),
                                { error ->
                                    Some(error).getOrNull()?.let(createCombinedErrorHandler { }) ?: None
                                }
                            )
                }
            }
            .fold({ null }, { it })

    /**
     * Ends the screen and reports a RegisterActivityResult. The ordinal becomes the result code,
     * so the first declared constant gives 0 and the second gives 1. The caller's onActivityResult
     * must compare against these ordinals, not against Activity.RESULT_OK.
     */
    internal fun startNextActivity(result: RegisterActivityResult, intent: Intent?) {
        // The result and the optional data Intent must be set before finish so they are delivered
        // to the caller.
        this.setResult(result.ordinal, intent)
        // finish only schedules the close, so the startActivity call below still launches from
        // this context.
        this.finish()
        // When the launching intent carried a follow-up Intent under EXTRA_INTENT it is started;
        // otherwise the screen just closes. readIntentExtra reads the same extra both times.
        when (readIntentExtra()) {
            null -> {
            }
            else -> {
                startActivity(readIntentExtra())
            }
        }
    }

    /**
     * as? Intent returns null when the extra is absent or holds another type, which
     * startNextActivity treats as "no follow-up screen".
     */
    internal fun readIntentExtra(): Intent? =
        this@ProfileActivity.intent.extras[Intent.EXTRA_INTENT] as? Intent
}
