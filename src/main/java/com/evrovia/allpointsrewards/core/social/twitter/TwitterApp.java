/*
 * Runs a Twitter OAuth sign-in in two stages. login fetches a request token on a worker thread,
 * and the handler then opens the authorize page in TwitterWebViewDialog. The dialog's callback URL
 * is parsed for the verifier, and a second worker exchanges it for an access token, verifies it
 * and saves it through TwitterTokenStore. Both workers report through one Handler: msg.what is 0
 * for success or 1 for failure, and msg.arg1 is 1 or 2 for the stage. setListener must be called
 * before login, because the handler calls that listener for failures and for final success.
 */
package com.evrovia.allpointsrewards.core.social.twitter;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.evrovia.allpointsrewards.core.StringUtilsKt;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;

public class TwitterApp {

    private Twitter twitter;
    private final Context context;
    private ProgressDialog progressDialog;
    /**
     * Runs on the looper of the thread that builds this object, so results posted from the worker
     * threads reach the listener and the dialogs on that thread.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            // Hides the spinner shown by login or handleAuthorization before the result is routed.
            progressDialog.dismiss();
            if (msg.what == 1) {
                // Failure: arg1 1 means the request-token stage failed and 2 means the
                // access-token stage failed; lastException was set by the worker before it posted.
                if (msg.arg1 == 1)
                    listener.onFailure(lastException != null ? lastException.getMessage() : "Error 1");
                else
                    listener.onFailure(lastException != null ? lastException.getMessage() : "Error 2");
            } else {
                // Success: after stage 1, msg.obj carries the authorize URL; after stage 2, the
                // saved token is ready and the listener gets an empty string.
                if (msg.arg1 == 1)
                    openAuthDialog((String) msg.obj);
                else
                    listener.onAuthorized("");
            }
            return false;
        }
    });
    private TwitterDialogListener listener;
    /**
     * Written by the worker threads and read by the handler after the message arrives.
     */
    private Exception lastException;
    private TwitterTokenStore sessionStore;
    private AccessToken accessToken;
    private String consumerKey;
    private String consumerSecret;
    private CommonsHttpOAuthConsumer consumer;
    private OAuthProvider provider;

    /**
     * Sets only the context. logout still works from this state because it builds its own token
     * store.
     */
    public TwitterApp(Context context) {
        this.context = context;
    }

    public TwitterApp(Context context, String consumerKey, String consumerSecret) {
        this.context = context;
        // A client without credentials; applyAccessToken replaces it once a token exists.
        twitter = new TwitterFactory().getInstance();
        sessionStore = new TwitterTokenStore(context);

        progressDialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;

        consumer = new CommonsHttpOAuthConsumer(this.consumerKey, this.consumerSecret);
        // Twitter's request-token, access-token and authorize endpoints, in the order
        // DefaultOAuthProvider expects.
        provider = new DefaultOAuthProvider("https://twitter.com/oauth/request_token", "https://twitter.com/oauth/access_token", "https://twitter.com/oauth/authorize");

        // Null unless both key and secret were saved; when a token is found, the next call builds
        // a ready client from it.
        accessToken = sessionStore.loadToken();
        applyAccessToken();
    }

    private static String extractVerifier(String url) {
        String verifier = "";

        try {
            // Replaces every occurrence of "twitterapp" with "http", so a custom-scheme callback
            // still parses as a java.net.URL.
            url = url.replace("twitterapp", "http");

            URL urlObj = new URL(url);

            String query = urlObj.getQuery();

            // With no query part, the whole URL is split on "&" instead.
            String[] array = (StringUtilsKt.isNotNullOrEmpty(query)) ? query.split("&") : url.split("&");


            for (String parameter : array) {
                String v[] = parameter.split("=");

                if (URLDecoder.decode(v[0], "UTF-8").equals("oauth_verifier")) {
                    verifier = URLDecoder.decode(v[1], "UTF-8");
                    break;
                }
            }

        } catch (MalformedURLException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return verifier;
    }

    public void setListener(TwitterDialogListener listener) {
        this.listener = listener;
    }

    /**
     * Does nothing when no token is held, so the earlier client stays in place.
     */
    private void applyAccessToken() {
        if (accessToken != null) {
            twitter = new TwitterFactory().getInstance();
            twitter.setOAuthConsumer(consumerKey, consumerSecret);
            twitter.setOAuthAccessToken(accessToken);
        }
    }

    public boolean hasAccessToken() {
        return accessToken != null;
    }

    /**
     * Clears the saved token and name, drops the in-memory token and removes all WebView cookies,
     * including any Twitter web session.
     */
    public void logout() {
        sessionStore = new TwitterTokenStore(context);
        accessToken = sessionStore.loadToken();
        if (accessToken != null) {
            sessionStore.clearToken();
            accessToken = null;
        }
        // Creates the sync manager that older platform versions require before CookieManager is
        // used.
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
    }

    /**
     * Shows a non-cancelable spinner and fetches the request token off the calling thread, because
     * the call goes over the network.
     */
    public void login() {
        progressDialog.setMessage("Loading ...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        new Thread() {
            @Override
            public void run() {
                // Starts as failure, so any exception leaves 1 in the posted message.
                int what = 1;
                String authUrl = "";

                try {
                    // This callback URL must match the prefix that TwitterWebViewDialog watches
                    // for; otherwise the verifier is never handed back.
                    authUrl = provider.retrieveRequestToken(
                            consumer, "https://www.loyaltyhub.example/");
                    what = 0;
                    Log.d("TwitterApp", "Request token url " + authUrl);
                } catch (Exception e) {
                    lastException = e;
                    Log.d("TwitterApp", "Failed to get request token");
                    e.printStackTrace();
                }
                // On failure authUrl is still "", but the handler reports an error and does not
                // use it.
                handler.sendMessage(handler.obtainMessage(what, 1, 0, authUrl));
            }
        }.start();
    }

    /**
     * Called with the callback URL from the dialog. The verifier is extracted on the calling
     * thread, and the token exchange runs on a worker.
     */
    private void handleAuthorization(final String url) {
        progressDialog.setMessage("Loading ...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        final String verifier = extractVerifier(url);

        new Thread() {
            @Override
            public void run() {
                int what;

                try {
                    provider.retrieveAccessToken(consumer, verifier);
                    // retrieveAccessToken leaves the access token and secret in the consumer, so
                    // they are read back from it here.
                    accessToken = new AccessToken(consumer.getToken(), consumer.getTokenSecret());
                    // Must run before verifyCredentials, which needs the authorized client.
                    applyAccessToken();
                    User user = twitter.verifyCredentials();
                    // The user name from verification is saved next to the token.
                    sessionStore.saveToken(accessToken, user.getName());
                    what = 0;
                } catch (Exception e) {
                    lastException = e;
                    Log.d("TwitterApp", "Error getting access token");
                    e.printStackTrace();
                    what = 1;
                }

                // Stage 2; with success the handler calls onAuthorized(""), otherwise onFailure.
                handler.sendMessage(handler.obtainMessage(what, 2, 0));
            }
        }.start();
    }

    /**
     * Bridges the dialog to this class: its callback URL continues the flow in
     * handleAuthorization, and any dialog error is passed on as a fixed message.
     */
    private void openAuthDialog(String authUrl) {
        TwitterDialogListener listener = new TwitterDialogListener() {
            public void onAuthorized(String url) {
                handleAuthorization(url);
            }

            public void onFailure(String error) {
                // Drops the dialog's own error text.
                TwitterApp.this.listener.onFailure("Failed opening authorization page");
            }
        };

        new TwitterWebViewDialog(context, authUrl, listener).show();
    }

    /**
     * Implemented both by outside callers and by the bridge in openAuthDialog.
     */
    public interface TwitterDialogListener {
        void onAuthorized(String url);

        void onFailure(String error);
    }

}
