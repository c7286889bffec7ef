/*
 * Static accessors over several SharedPreferences stores. "login_shared_pref" holds the login
 * flag, password, user key, consumer id, email, GUID and mobile-pay email. The default preferences
 * hold the country code and its retrieval time, and "tutoria_shared_pref" holds the
 * app-information flag. Per-user string preferences go to a file named after the user key, so
 * after logout clears the login file those reads fall back to the "not_login_data" file.
 */
package com.evrovia.allpointsrewards.core.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication;

public class AppPreferences {

    private static final String LOGIN_SHARED_PREF = "login_shared_pref";
    private static final String IS_LOGIN_SHADRED_PREF = "is_logged_in";
    private static final String LOGGEDIN_PASSWORD_SHARED_PREF = "loggedin_password";
    private static final String LOGGEDIN_USERKEY_SHARED_PREF = "loggedin_userkey";
    private static final String COUNTRY_CODE_PREF = "country_code_pref";
    private static final String COUNTRY_CODE_RETRIEVAL_TIME_PREF = "country_code_retrieval_time_pref";
    private static final String LOGGEDIN_USER_GUID_SHARED_PREF = "loggedin_user_guid";
    private static final String LOGGEDIN_CONSUMER_ID_SHARED_PREF="loggedin_consumer_id";
    private static final String LOGGEDIN_EMAIL_ID_SHARED_PREF="loggedin_email_id";
    private static final String MOBILE_PAY_EMAIL_ID_SHARED_PREF="mobile_pay_email_id";

    private static final String APP_INFORMATION = "app_information";
    private static final String TUTORIA_SHARED_PREF = "tutoria_shared_pref";

    private static final String NOT_LOGGED_IN_USER = "not_login_data";


    public static boolean isLoggedIn(Context context) {

        SharedPreferences preferences;

        boolean isLoggedIn = false;
        // A null context returns false instead of throwing.
        if (context != null) {
            preferences = context.getSharedPreferences(LOGIN_SHARED_PREF, Context.MODE_PRIVATE);
            isLoggedIn = preferences.getBoolean(IS_LOGIN_SHADRED_PREF, false);
        }

        return isLoggedIn;
    }

    public static String getPassword(Context context) {
        return context.getSharedPreferences(LOGIN_SHARED_PREF, Context.MODE_PRIVATE).getString(LOGGEDIN_PASSWORD_SHARED_PREF, null);
    }

    public static void setPassword(Context context, String password) {
        context.getSharedPreferences(LOGIN_SHARED_PREF, Context.MODE_PRIVATE).edit().putString(LOGGEDIN_PASSWORD_SHARED_PREF, password).apply();
    }

    public static String getUserKey(Context context) {
        String deviceId = null;

        if(context!=null){
            // Null when the context is null or no key has been saved.
            deviceId = context.getSharedPreferences(LOGIN_SHARED_PREF, Context.MODE_PRIVATE).getString(LOGGEDIN_USERKEY_SHARED_PREF, null);
        }
        return deviceId;
      }

    public static String getCountryCode(Context context){
        final SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
        return preference.getString(COUNTRY_CODE_PREF,null);
    }

    public static void setCountryCode(Context context, String countryCode) {
        final SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
        preference.edit().putString(COUNTRY_CODE_PREF, countryCode).apply();
    }

    public static long getCountryCodeRetrievalTime(Context context){
        final SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
        // 0 when no time has been stored.
        return preference.getLong(COUNTRY_CODE_RETRIEVAL_TIME_PREF,0);
    }

    /**
     * retrievalTime must be non-null, because it is unboxed to long.
     */
    public static void setCountryCodeRetrievalTime(Context context, Long retrievalTime) {
        final SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
        preference.edit().putLong(COUNTRY_CODE_RETRIEVAL_TIME_PREF, retrievalTime).apply();
    }


    public static String getConsumerId(Context context) {
         return context.getSharedPreferences(LOGIN_SHARED_PREF, Context.MODE_PRIVATE)
                 .getString(LOGGEDIN_CONSUMER_ID_SHARED_PREF, null);
      }


    public static String getEmailId(Context context) {
         return context.getSharedPreferences(LOGIN_SHARED_PREF, Context.MODE_PRIVATE)
                 .getString(LOGGEDIN_EMAIL_ID_SHARED_PREF, null);
     }



    public static void setEmailId(Context context, String userId) {
         context.getSharedPreferences(LOGIN_SHARED_PREF, Context.MODE_PRIVATE).edit()
                .putString(LOGGEDIN_EMAIL_ID_SHARED_PREF, userId).apply();
     }

    public static String getMobilePayEmailId(Context context) {
        return context.getSharedPreferences(LOGIN_SHARED_PREF, Context.MODE_PRIVATE)
                .getString(MOBILE_PAY_EMAIL_ID_SHARED_PREF, getEmailId(context));
    }

    public static void setMobilePayEmailId(Context context, String userId) {
        context.getSharedPreferences(LOGIN_SHARED_PREF, Context.MODE_PRIVATE).edit()
                .putString(MOBILE_PAY_EMAIL_ID_SHARED_PREF, userId).apply();
    }


    public static void logout(Context context) {
        SharedPreferences loginSharedPreferences = context.getSharedPreferences(LOGIN_SHARED_PREF, Activity.MODE_PRIVATE);

        // Removes every key in the login file, including the mobile-pay email, so the getters for
        // that file return null afterwards.
        loginSharedPreferences.edit().clear().apply();

        // The Volley cache is cleared as well, so responses from the logged-out session are not
        // reused.
        AllPointRewardsApplication.getInstance().clearVolleyCache();

    }

    public static void setAppInformationShown(boolean isSet, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(TUTORIA_SHARED_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean(APP_INFORMATION, isSet);
        editor.apply();
    }

    public static boolean isAppInformationShown(Context context) {
        // Mode 0 is MODE_PRIVATE, the same file and mode that setAppInformationShown uses.
        SharedPreferences pref = context.getSharedPreferences(TUTORIA_SHARED_PREF, 0);
        return pref.getBoolean(APP_INFORMATION, false);
    }

    /**
     * Sets two static fields on the application before writing six login values in one apply; the
     * mobile-pay email is left unchanged.
     */
    public static void saveLogin(boolean isLoggedIn, String password, String userKey, String consumerId, String emailId, String userGuid, Activity activity) {
        AllPointRewardsApplication.deviceIdentifier =userKey;
        AllPointRewardsApplication.accountToken = consumerId;
        SharedPreferences preferences = activity.getSharedPreferences(LOGIN_SHARED_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean(IS_LOGIN_SHADRED_PREF, isLoggedIn);
        editor.putString(LOGGEDIN_PASSWORD_SHARED_PREF, password);
        editor.putString(LOGGEDIN_USERKEY_SHARED_PREF, userKey);
        editor.putString(LOGGEDIN_CONSUMER_ID_SHARED_PREF, consumerId);
        editor.putString(LOGGEDIN_USER_GUID_SHARED_PREF, userGuid);
        editor.putString(LOGGEDIN_EMAIL_ID_SHARED_PREF, emailId);

        editor.apply();

    }

    public static void setUserGuid(Context context, String guid) {
        SharedPreferences preferences = context.getSharedPreferences(LOGIN_SHARED_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(LOGGEDIN_USER_GUID_SHARED_PREF, guid);
        editor.apply();
    }

    public static String getUserGuid(Context context) {

        SharedPreferences prefs = context.getSharedPreferences(LOGIN_SHARED_PREF, Context.MODE_PRIVATE);


        return prefs.getString(LOGGEDIN_USER_GUID_SHARED_PREF, null);
    }

    /**
     * The file is named after the current user key, or "not_login_data" when none is saved, so the
     * same key holds separate values for each user.
     */
    public static void saveUserPreference(Context context, String data, String preferenceToSaved) {
        String userKey = getUserKey(context);
        if (userKey == null)
            userKey = NOT_LOGGED_IN_USER;

        SharedPreferences preferences = context.getSharedPreferences(userKey, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString(preferenceToSaved, data);
        editor.apply();
    }

    public static String getUserPreference(Context context, String key, String defaultValue) {
        String data;

        String userKey = getUserKey(context);
        if (userKey == null)
            userKey = NOT_LOGGED_IN_USER;

        // Reads from the same per-user file that saveUserPreference writes.
        SharedPreferences prefs = context.getSharedPreferences(userKey, Context.MODE_PRIVATE);
        data = prefs.getString(key, defaultValue);
        return data;
    }
}
