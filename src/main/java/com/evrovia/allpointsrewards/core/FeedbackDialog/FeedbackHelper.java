/*
 * Decides when to ask the user for feedback and drives a two-step dialog flow, using counters and
 * a flag kept in the default SharedPreferences. Callers raise counter 0 or 1 with
 * incrementFeedbackCounter. showFeedbackDialogIfNeeded opens the initial question once a counter
 * reaches its threshold. A yes or no answer leads to a second dialog, which opens the store page
 * or the feedback screen. Every answer in the second dialog logs an event and resets the counter
 * that triggered it, and every answer except "not now" also sets the flag that stops all later
 * prompts. Both public methods do nothing when the feature setting is off.
 */
package com.evrovia.allpointsrewards.core.FeedbackDialog;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import com.evrovia.allpointsrewards.core.config.FeatureSettingsKt;
import com.evrovia.allpointsrewards.core.mixpanel.Event;
import com.evrovia.allpointsrewards.core.mixpanel.MixpanelKeys;
import com.evrovia.allpointsrewards.view.feedback.Feedback;
import com.evrovia.riiser.R;

import java.util.HashMap;

public class FeedbackHelper {

    public static void showFeedbackDialogIfNeeded(final AppCompatActivity activity) {
        if (!FeatureSettingsKt.isFeedbackRequestDialogEnabled(activity)) return;

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // Nothing here ever clears this flag, so once it is set no prompt shows again.
        if (hasLeftFeedback(sharedPreferences)) return;

        final String initialDialogCounterKey = counterKey(0);
        final String positiveDialogCounterKey = counterKey(1);
        int initialDialogCounter = getCounter(sharedPreferences, initialDialogCounterKey);
        int positiveDialogCounter = getCounter(sharedPreferences, positiveDialogCounterKey);

        final FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // Counter 0 takes precedence: it needs 3 increments, while counter 1 needs 12. The key
        // passed on decides which counter the answer later resets. Example: with counter 0 at 3
        // and counter 1 at 12, one dialog tied to "0 feedback" is shown, and counter 1 stays at
        // 12.
        if (initialDialogCounter >= 3) {
            // All three dialogs share the "initialDialog" tag, so removing any one already shown
            // keeps repeated calls from stacking dialogs.
            Fragment fragment = fragmentManager.findFragmentByTag("initialDialog");
            if (fragment != null)
                fragmentManager.beginTransaction().remove(fragment).commit();

            showInitialDialog(activity, initialDialogCounterKey);
        } else if (positiveDialogCounter >= 12) {
            Fragment fragment = fragmentManager.findFragmentByTag("initialDialog");
            if (fragment != null)
                fragmentManager.beginTransaction().remove(fragment).commit();

            showInitialDialog(activity, positiveDialogCounterKey);
        }
    }

    /**
     * Any index is stored as "<index> feedback", but showFeedbackDialogIfNeeded reads only indexes
     * 0 and 1.
     */
    public static void incrementFeedbackCounter(Context context, int index) {
        if (!FeatureSettingsKt.isFeedbackRequestDialogEnabled(context)) return;

        incrementCounter(context, counterKey(index));
    }

    /**
     * Zeroes only the counter that triggered the prompt. Passing hasLeftFeedback as true also sets
     * the flag that blocks later prompts.
     */
    private static void resetFeedbackCounter(Context context, boolean hasLeftFeedback, String counterKey) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        if (hasLeftFeedback) editor.putBoolean("userLeftFeedback", true);
        editor.putInt(counterKey, 0);
        editor.apply();
    }

    // Area: Initial Dialog
    private static void showInitialDialog(final AppCompatActivity activity, final String key) {
        // Neither answer here resets a counter; only the second dialog clears it. If no
        // second-dialog answer is given, the counter stays at or above its threshold and the next
        // check shows the prompt again.
        final DialogFragment dialogFragment = FeedbackDialogFragment.newInstance(
                String.format(activity.getString(R.string.enjoying_the_string_app), activity.getString(R.string.app_name)),
                activity.getString(R.string.yes_with_exclamation),
                activity.getString(R.string.not_really),
                null,
                new FeedbackDialogFragment.Listener() {
                    @Override
                    public void onPositive(DialogFragment dialog) {
                        showPositiveDialog(activity, key);
                    }
                    @Override
                    public void onNegative(DialogFragment dialog) {
                        showNegativeDialog(activity, key);
                    }
                    @Override
                    public void onNeutral(DialogFragment dialog) { }
                });

        // A fragment that is not cancelable ignores the back key and outside touches, so the user
        // must pick a button.
        dialogFragment.setCancelable(false);
        dialogFragment.show(activity.getSupportFragmentManager(), "initialDialog");
    }
    // Area: Positive Dialog
    private static void showPositiveDialog(final AppCompatActivity activity, final String key) {
        final DialogFragment dialogFragment = FeedbackDialogFragment.newInstance(activity.getString(R.string.positive_dialog_message),
                activity.getString(R.string.sure),
                activity.getString(R.string.never),
                activity.getString(R.string.not_now),
                new FeedbackDialogFragment.Listener() {
                    @Override
                    public void onPositive(DialogFragment dialog) {
                        // Logs enjoying=true and accepted=true, then sets the flag before opening
                        // the store. A store page that fails to open therefore still ends the
                        // prompts.
                        logFeedbackRequest(activity, true, true);
                        resetFeedbackCounter(activity, true, key);
                        openMarket(activity);
                    }
                    @Override
                    public void onNegative(DialogFragment dialog) {
                        logFeedbackRequest(activity, true, false);
                        resetFeedbackCounter(activity, true, key);
                        dialog.dismiss();
                    }
                    @Override
                    public void onNeutral(DialogFragment dialog) {
                        logFeedbackRequest(activity, true, false);
                        // "Not now" logs a decline but leaves the flag unset and only zeroes the
                        // counter. The prompt therefore returns once the counter climbs back to
                        // its threshold, for example after three more counter-0 increments.
                        resetFeedbackCounter(activity, false, key);
                        dialog.dismiss();
                    }
                });

        dialogFragment.setCancelable(false);
        dialogFragment.show(activity.getSupportFragmentManager(), "initialDialog");
    }

    // Area: Negative Dialog
    private static void showNegativeDialog(final AppCompatActivity activity, final String key) {
        final DialogFragment dialogFragment = FeedbackDialogFragment.newInstance(activity.getString(R.string.negative_dialog_message),
                activity.getString(R.string.sure),
                activity.getString(R.string.no_thanks),
                null,
                new FeedbackDialogFragment.Listener() {
                    @Override
                    public void onPositive(DialogFragment dialog) {
                        logFeedbackRequest(activity, false, true);
                        resetFeedbackCounter(activity, true, key);
                        openFeedbackScreen(activity);
                    }
                    @Override
                    public void onNegative(DialogFragment dialog) {
                        logFeedbackRequest(activity, false, false);
                        resetFeedbackCounter(activity, true, key);
                        dialog.dismiss();
                    }
                    @Override
                    public void onNeutral(DialogFragment dialog) { }
                });

        dialogFragment.setCancelable(false);
        dialogFragment.show(activity.getSupportFragmentManager(), "initialDialog");
    }

    // Area: Opens
    private static void openMarket(final Context activity) {
        try {
            // The action string is Intent.ACTION_VIEW. If no app handles the market URL, the
            // exception is swallowed and nothing opens.
            activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(activity.getString(R.string.market_url))));
        } catch (ActivityNotFoundException ignored) { }
    }

    private static void openFeedbackScreen(final Context activity) {
        activity.startActivity(Feedback.App.newIntent(activity,0,""));
    }

    // Area: Counters
    private static String counterKey(final int index) {
        // Example: index 1 gives "1 feedback".
        return Integer.toString(index) + " feedback";
    }

    private static boolean hasLeftFeedback(final SharedPreferences sharedPreferences) {
        return sharedPreferences.getBoolean("userLeftFeedback", false);
    }

    private static int getCounter(final SharedPreferences prefs, final String key) {
        return prefs.getInt(key, 0);
    }

    private static void incrementCounter(final Context activity, final String key) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        // Performs a read-modify-write on the stored value, starting from 0 when the key is
        // missing.
        final int counter = getCounter(sharedPreferences, key);
        editor.putInt(key, counter + 1);
        editor.apply();
    }

    // Area: Mixpanel
    private static void logFeedbackRequest(final Context context, final boolean positive, final boolean rated) {
        // Uses double-brace initialization: an anonymous HashMap subclass fills itself with the
        // two properties in its instance initializer.
        Event.FeedbackRequest.sendWithProperties(context, new HashMap<String, Boolean>() {{
            put(MixpanelKeys.getEnjoying(), positive);
            put(MixpanelKeys.getAccepted(), rated);
        }});
    }
}
