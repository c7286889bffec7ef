/*
 * Shows an alert that cannot be cancelled, with a title, a positive and a negative button and an
 * optional neutral button, and reports each button press to a Listener along with the fragment
 * itself. onCreate reloads the texts from the argument Bundle, so a fragment that the system
 * recreates still shows them. The neutral button appears only when its text is non-null.
 */
package com.evrovia.allpointsrewards.core.FeedbackDialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Texts are set in newInstance and kept in the arguments; the listener is a plain member. A fragment
 * created any other way has null texts and no listener, and its clicks are then ignored.
 */
public class FeedbackDialogFragment extends DialogFragment {

    private String message;
    private String negativeText;
    private String positiveText;
    private String neutralText;

    /**
     * There is one callback per button. onNeutral can fire only if a neutral text was passed in.
     * Each callback receives this fragment, so the caller can dismiss it.
     */
    public interface Listener {
        void onPositive(DialogFragment dialog);
        void onNegative(DialogFragment dialog);
        void onNeutral(DialogFragment dialog);
    }

    private Listener listener;

    public static FeedbackDialogFragment newInstance(String message,
                                                     String positiveText,
                                                     String negativeText,
                                                     String neutralText,
                                                     Listener listener) {
        final FeedbackDialogFragment fragment = new FeedbackDialogFragment();
        final Bundle args = new Bundle();
        args.putString("message", message);
        args.putString("positiveText", positiveText);
        args.putString("negativeText", negativeText);
        args.putString("neutralText", neutralText);
        fragment.setArguments(args);
        fragment.message = message;
        fragment.positiveText = positiveText;
        fragment.negativeText = negativeText;
        if (neutralText != null) fragment.neutralText = neutralText;
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the listener field, which is not stored in the arguments,
        // across configuration changes such as rotation.
        setRetainInstance(true);
        final Bundle args = getArguments();
        if (args != null) {
            message = args.getString("message");
            positiveText = args.getString("positiveText");
            negativeText = args.getString("negativeText");
            // A missing or null entry comes back as null, so a null neutral text stays null and no
            // neutral button is added.
            neutralText = args.getString("neutralText");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The message is used as the dialog title; the dialog has no separate body text.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(message)
                .setCancelable(false)
                .setPositiveButton(positiveText, this::onPositiveClicked)
                .setNegativeButton(negativeText, this::onNegativeClicked);

        if (neutralText != null)
            builder.setNeutralButton(neutralText, this::onNeutralClicked);

        return builder.create();
    }

    /**
     * AlertDialog closes itself after a button press, so these handlers only forward the press.
     * With a null listener the dialog simply closes.
     */
    private void onPositiveClicked(DialogInterface dialog, int which) {
        if (listener != null)
            listener.onPositive(this);
    }

    private void onNegativeClicked(DialogInterface dialog, int which) {
        if (listener != null)
            listener.onNegative(this);
    }

    private void onNeutralClicked(DialogInterface dialog, int which) {
        if (listener != null)
            listener.onNeutral(this);
    }

    // Keeps the dialog open when the user touches outside of it
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Dialog dialog = getDialog();
        dialog.setCanceledOnTouchOutside(false);
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
