/*
 * Saves a Twitter access token, its secret and the user name in the "Twitter_Preferences" file,
 * through one editor created at construction. loadToken builds a token only when both key and
 * secret are stored.
 */
package com.evrovia.allpointsrewards.core.social.twitter;

import android.content.Context;
import android.content.SharedPreferences;

import twitter4j.auth.AccessToken;

public class TwitterTokenStore {

    private final SharedPreferences.Editor editor;
    private final SharedPreferences prefs;

    public TwitterTokenStore(Context context) {
        prefs = context.getSharedPreferences("Twitter_Preferences", 0);
        editor = prefs.edit();
        // Applying an editor with no changes writes nothing.
        editor.apply();
    }

    void saveToken(AccessToken token, String userName) {
        editor.putString("auth_key", token.getToken());
        editor.putString("auth_secret_key", token.getTokenSecret());
        editor.putString("user_name", userName);
        // commit writes synchronously; TwitterApp calls this from a worker thread.
        editor.commit();
    }

    void clearToken() {
        // Putting null removes the key, so loadToken returns null after this call.
        editor.putString("auth_key", null);
        editor.putString("auth_secret_key", null);
        editor.putString("user_name", null);
        editor.commit();
    }

    public AccessToken loadToken() {
        String token = prefs.getString("auth_key", null);
        String secret = prefs.getString("auth_secret_key", null);

        AccessToken access;

        if ((token != null) && (secret != null))
            access = new AccessToken(token, secret);
        else
            access = null;

        return access;
    }

}
