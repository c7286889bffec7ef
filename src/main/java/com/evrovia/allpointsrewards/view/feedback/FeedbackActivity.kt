/*
 * Shows a feedback form whose rating label, subject choices and rating values come from a Feedback
 * passed in the intent, and posts the answers through PostConsumerFeedbackService. onCreate wires
 * everything up. It fills the subject spinner with a prompt followed by the subject texts, and
 * keeps the value behind the chosen stars in a local variable. On submit it checks the subject
 * choice and then the comment text with FeedbackValidator. It then builds the post body from that
 * state plus the CommonUtils request data. The server reply becomes either its message or an
 * error, which is handled on the main thread, and the subscription lives in a CompositeDisposable
 * that onDestroy clears.
 */
package com.evrovia.allpointsrewards.view.feedback

import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.widget.ArrayAdapter
import android.widget.RatingBar

import com.google.firebase.analytics.FirebaseAnalytics
import com.evrovia.allpointsrewards.analytics.ScreenNames
import com.evrovia.allpointsrewards.core.mixpanel.Event
import com.evrovia.allpointsrewards.core.mixpanel.MixpanelKeys
import com.evrovia.allpointsrewards.core.utility.CommonUtils
import com.evrovia.allpointsrewards.functional.option.None
import com.evrovia.allpointsrewards.functional.option.Option
import com.evrovia.allpointsrewards.functional.option.Some
import com.evrovia.allpointsrewards.functional.option.getOrNull
import com.evrovia.allpointsrewards.model.ConsumerFeedbackData
import com.evrovia.allpointsrewards.model.ConsumerFeedbackPostBody
import com.evrovia.allpointsrewards.model.FeedbackQuestionAnswer
import com.evrovia.allpointsrewards.model.PostConsumerFeedbackService
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.nullIfBlank
import com.evrovia.allpointsrewards.view.observableUtil.createCombinedErrorHandler
import com.evrovia.allpointsrewards.view.observableUtil.withConnectivity
import com.evrovia.riiser.R

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.activity_feedback.*

class FeedbackActivity : AppCompatActivity() {
    // Holds the submit subscription so onDestroy can dispose it if the activity goes away before
    // the response arrives.
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)

        toolbar.apply { navigationIcon = ContextCompat.getDrawable(this@FeedbackActivity, R.drawable.ic_arrow_back_white_24dp) }
        setSupportActionBar(toolbar)
        toolbar.apply {
            subtitle = intent.getStringExtra("FeedbackActivitySubtitleKey")
        }

        // A missing extra falls back to the app-wide feedback type, so the rest of onCreate always
        // has a feedback to read subjects and ratings from.
        val feedback: Feedback = intent.getParcelableExtra<Feedback>("FeedbackKey") ?: Feedback.App

        ratingBarTitle.text = feedback.title

        val firebaseAnalytics = AllPointRewardsApplication.getInstance().firebaseAnalytics

        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, Bundle().apply {
            putString(FirebaseAnalytics.Param.CONTENT_TYPE, ScreenNames.feedback)
        })

        // The first entry is a prompt, not a subject, so spinner position 0 means no choice and
        // position n maps to subjects index n - 1 in the submit handler.
        val adapter = ArrayAdapter<String>(this@FeedbackActivity, R.layout.spinner_item)
        adapter.add(getString(R.string.select_positive))
        // Each subject is a pair: the second element is the text shown here, the first is the id
        // sent with the answer.
        val subjectTexts = feedback.subjects.second.map { it.second }
        subjectTexts.map { it: String ->
            adapter.add(it)
        }
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        with(subjectSpinner) {
            this.adapter = adapter
        }
        var rating: Int? = null // value behind the chosen number of stars, if any
        ratingBar.apply {
            // Stars map to a value by index, so 3 stars reads index 2; 0 stars gives index -1,
            // which getOrNull turns into null, clearing the rating. A fractional 2.5 truncates to
            // 2, reading index 1.
            onRatingBarChangeListener = (RatingBar.OnRatingBarChangeListener { _, newRating: Float, _ ->
                rating = feedback.rating.second.getOrNull(newRating.toInt() - 1)
            })

        }


        val retrofit = AllPointRewardsApplication.getInstance().apiClient.retrofit
        val service = retrofit.create(PostConsumerFeedbackService::class.java)

        // Defined locally so it closes over service; every post goes through the withConnectivity
        // wrapper.
        fun postClaim(postBody: ConsumerFeedbackPostBody) =
                this@FeedbackActivity.withConnectivity(service.postFeedbackClaim(postBody))

        val validator = FeedbackValidator()

        submitButton.setOnClickListener {
            // Position 0 is the prompt entry, so the user must pick a real subject before the
            // comment is even checked.
            if (subjectSpinner.selectedItemPosition == 0) {
                AlertDialog.Builder(this@FeedbackActivity)
                        .setMessage(getString(R.string.feedback_validation_message))
                        .setPositiveButton(getString(R.string.ok), null)
                        .setCancelable(false)
                        .show()

            } else {
                val commentText = commentsEditText?.text?.toString()

                // A null comment fails, while an empty one passes because the pattern allows zero
                // characters.
                if (!validator.isValid(commentText)) {
                    AlertDialog.Builder(this@FeedbackActivity)
                            .setMessage(getString(R.string.invalid_feedback_message))
                            .setPositiveButton(getString(R.string.ok), null)
                            .setCancelable(false)
                            .show()
                } else {
                    val requestData = CommonUtils.createFeedbackRequest(this@FeedbackActivity)
                    // Without the extra the entity id is sent as "0".
                    val entityId = intent.getIntExtra("FeedbackActivityEntityIdKey", 0).toString()

                    // Always one answer for the comment, carrying the chosen subject id and the
                    // subjects question id. A second answer for the rating is added only when
                    // stars set a value, so the array holds one or two entries.
                    val answers = listOf(
                            listOf(FeedbackQuestionAnswer(
                                    commentsEditText?.text?.toString(),
                                    (feedback.subjects.second.getOrNull(subjectSpinner.selectedItemPosition - 1))?.first?.toString(),
                                    feedback.subjects.first.toString())),
                            listOf(rating).filterNotNull().map {
                                // This lambda runs only for a non-null rating, so the string is
                                // the value itself and never "null".
                                FeedbackQuestionAnswer("", rating.toString(), feedback.rating.first.toString())
                            }
                    ).flatten().toTypedArray()

                    disposables.add(postClaim(ConsumerFeedbackPostBody(
                            entityId,
                            answers,
                            feedback.toString(),
                            requestData.appRetailerId,
                            requestData.appVersion,
                            requestData.authKey,
                            requestData.deviceId,
                            requestData.latitude,
                            requestData.loginId,
                            requestData.longitude,
                            requestData.miles,
                            requestData.modelNumber,
                            requestData.oSVersion,
                            requestData.osType))
                            .flatMap { response: ConsumerFeedbackData ->
                                if (response.Success == true) {
                                    // The server message may still be null or blank; the success
                                    // handler supplies a default text for that case.
                                    Single.just(response.Message)
                                } else {
                                    // A reply with Success false or null becomes an error with the
                                    // generic message, so server rejections reach the same error
                                    // path as network failures.
                                    Single.error(Exception(getString(R.string.something_went_wrong_message)))
                                }
                            }

                            .observeOn(AndroidSchedulers.mainThread())

                            .subscribe({ message: String? ->
                                AlertDialog.Builder(this@FeedbackActivity)
                                        .setMessage(nullIfBlank(message) ?: getString(R.string.feedback_submitted))
                                        .setPositiveButton(getString(R.string.ok), null)
                                        .setCancelable(false)
                                        .setOnDismissListener { _: DialogInterface ->
                                            finish()
                                        }
                                        .show()

                                // The analytics event is sent only for a non-blank server message,
                                // whereas the dialog above is shown in every success case.
                                if (message != null && message.isNotBlank()) {
                                    Event.Feedback.sendWithProperties(this@FeedbackActivity, mapOf(
                                            MixpanelKeys.feedbackType to feedback.title,
                                            MixpanelKeys.rating to ratingBar.rating.toInt(),
                                            MixpanelKeys.subject to subjectSpinner.selectedItem.toString(),
                                            MixpanelKeys.comments to commentsEditText?.text?.toString()
                                    ))
                                }
                            }, { throwable: Throwable ->
                                val error: Option<Throwable> = Some(throwable)
                                // Errors go to the shared combined handler; the block passed here
                                // adds no extra handling.
                                val handleError = createCombinedErrorHandler {
                                    //do nothing
                                }
                                error.getOrNull()?.let { handleError(it) } ?: None
                            }))
                }
            }
        }
    }

    override fun onDestroy() {
        // Disposing the pending post stops its callbacks from showing a dialog on a destroyed
        // activity.
        disposables.clear()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar's back arrow behaves like the system back button.
            android.R.id.home -> {
                super.onBackPressed()
                true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }
}
