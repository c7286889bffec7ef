// Stand-in for Play services GoogleApiAvailability: the stand-in services are always there, so it answers SUCCESS.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();
    private static final String[] NAMES = {"SUCCESS", "SERVICE_MISSING", "SERVICE_VERSION_UPDATE_REQUIRED", "SERVICE_DISABLED"};

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public boolean isUserResolvableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || errorCode == ConnectionResult.SERVICE_DISABLED;
    }

    public String getErrorString(int errorCode) {
        return errorCode >= 0 && errorCode < NAMES.length ? NAMES[errorCode] : "UNKNOWN_ERROR_CODE(" + errorCode + ")";
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return getErrorDialog(activity, errorCode, requestCode, null);
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode, DialogInterface.OnCancelListener cancelListener) {
        if (errorCode == ConnectionResult.SUCCESS) return null;
        // Gives a plain message dialog with no button that leads to a fix, unlike the library's
        // dialog, which offers the resolving action. The requestCode is ignored.
        return new AlertDialog.Builder(activity).setMessage(getErrorString(errorCode)).setOnCancelListener(cancelListener).create();
    }
}
