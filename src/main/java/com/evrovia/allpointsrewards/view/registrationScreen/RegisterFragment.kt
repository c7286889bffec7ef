/*
 * Shows the registration choice screen with sign-up, log-in and an optional skip button, all
 * driven by extras on the hosting activity's intent. Sign-up and log-in each start another screen
 * for a result and forward the follow-up intent stored under Intent.EXTRA_INTENT. Skip finishes
 * the host with the Skipped result. The boolean extras showSkipKey and skipStartsNextIntent, which
 * createRegisterSkipIntent sets, control whether skip is shown and whether it hands back the
 * follow-up intent.
 */
package com.evrovia.allpointsrewards.view.registrationScreen

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.evrovia.allpointsrewards.functional.conditional.ifNotNull
import com.evrovia.allpointsrewards.functional.conditional.whenTrue
import com.evrovia.allpointsrewards.view.finishWithResult
import com.evrovia.allpointsrewards.view.getActivityId
import kotlinx.android.synthetic.main.registration_fragment.*

class RegisterFragment : Fragment() {

    // Returns false both when the fragment has no activity and when the extra is absent.
    private fun readShowSkip(): Boolean {
        return activity?.intent?.getBooleanExtra("showSkipKey", false) ?: false
    }
    private fun readSkipStartsNext(): Boolean {
        return activity?.intent?.getBooleanExtra("skipStartsNextIntent", false) ?: false
    }


    // Returns null when there is no activity, no extras, or when the stored value is not an
    // Intent.
    private fun readNextIntent(): Intent? =
        activity?.intent
            ?.extras
            ?.get(Intent.EXTRA_INTENT) as? Intent


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View =
        inflater.inflate(
            com.evrovia.riiser.R.layout.registration_fragment,
            container, false
        )


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Listeners are wired only while an activity is attached. Without one, the buttons keep no
        // handlers.
        activity?.let { activity ->
            /*
                SIGN UP
            */
            sign_up_button.setOnClickListener {

                // The follow-up intent is read at click time, so it reflects the host intent's
                // current extras.
                val intent = activity.createProfileSignUpIntent(readNextIntent())

                // The request is started on the activity, not the fragment, so the result is
                // delivered to the activity's onActivityResult.
                activity.startActivityForResult(intent, activity.getActivityId())
                // Passing zero for both animations suppresses the default transition.
                activity.overridePendingTransition(0, 0)
            }

            /*
                LOG IN
            */
            login_button.setOnClickListener {

                val intent =
                    activity.createLoginIntent(readNextIntent())

                activity.startActivityForResult(intent, activity.getActivityId())
                activity.overridePendingTransition(0, 0)
            }

            /*
                SKIP
            */
            skip_button.visibility =
                if (readShowSkip()) View.VISIBLE
                else View.GONE

            // SKIP
            skip_button.setOnClickListener {

                // The next intent is only passed on when skipping should start it
                val skipIntent = whenTrue(readSkipStartsNext())
                    ?.ifNotNull(activity.intent.extras.get(Intent.EXTRA_INTENT) as? Intent)

                // The ordinal of Skipped is used as the result code, so reordering
                // RegisterActivityResult changes the code the caller receives.
                activity.finishWithResult(
                    skipIntent,
                    RegisterActivityResult.Skipped.ordinal,
                    null)

                activity.overridePendingTransition(
                    com.evrovia.riiser.R.anim.fade_in,
                    com.evrovia.riiser.R.anim.check_in_exit)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
