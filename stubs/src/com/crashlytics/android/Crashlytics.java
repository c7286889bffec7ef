// Stand-in for Crashlytics: logs the messages and exceptions it is given with android.util.Log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        Log.e(TAG, "non-fatal exception", throwable);
    }

    public static void log(String message) {
        Log.i(TAG, message);
    }
}
