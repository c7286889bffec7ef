/*
 * Shows a list of three share targets (email, Facebook, Twitter), runs the one whose row is
 * tapped, then dismisses itself. Email builds a plain-text ACTION_SEND chooser intent. It first
 * downloads imageUrl on a background task so the picture can go along as a FileProvider stream.
 * Facebook shares imageUrl as a link, logging in first when no access token exists; the login
 * callback registered in onCreate then continues into the share dialog. Twitter opens a composer,
 * authorising first if needed. The email tap and a successful Facebook post report the channel
 * through TweetComposer.postAcknowledgement with the tracking values.
 */
package com.evrovia.allpointsrewards.core.utility.share;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.evrovia.allpointsrewards.core.config2.AppConstants;
import com.evrovia.allpointsrewards.core.utility.TweetComposer;
import com.evrovia.allpointsrewards.core.social.twitter.TwitterApp;
import com.evrovia.allpointsrewards.model.ShareItItem;
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication;
import com.evrovia.riiser.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;

public class ShareItDialog extends Dialog implements AdapterView.OnItemClickListener {

    /**
     * The dialog's context. It is cast to Activity for the Facebook login and share dialog, so
     * those paths need an Activity here.
     */
    private final Context context;
    private final String imageUrl;
    private final int contentType;
    private final CallbackManager callbackManager;
    private ListView listView;
    private ProgressDialog progressDialog;
    /**
     * Only the nine-argument constructor sets the three tracking values. With the other
     * constructor they stay null when handed to TweetComposer.
     */
    private String trackingId;
    private String trackingSource;
    private String trackingCampaign;
    /**
     * Written by ImageDownloadTask on its background thread and read in onPostExecute on the UI
     * thread after the download ends. It stays null if the connection or decoding failed.
     */
    private Bitmap shareImage;
    private String description;
    private String subject;
    private ArrayList<ShareItItem> shareItems;
    /**
     * Static so getHeaderText can read them without an instance. Each new dialog overwrites title
     * and subtitle in its constructor and websiteUrl in onCreate, so they hold the most recent
     * dialog's values.
     */
    private static String title;
    private static String subtitle;
    private static String websiteUrl;
    private String androidDownloadUrl;
    private String appDownloadUrl;
    private String appName;
    private String viaString;
    private LoginManager loginManager;
    /**
     * Registered on the caller's CallbackManager in showFacebookShareDialog. Only a successful
     * post shows the toast and posts a "FaceBook" acknowledgement.
     */
    private final FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
        @Override
        public void onCancel() {
            Log.d("HelloFacebook", "Canceled");

        }

        @Override
        public void onSuccess(Sharer.Result result) {
            Log.d("HelloFacebook", "Success!");
            Toast.makeText(context, context.getString(R.string.facebook_message_posted),
                    Toast.LENGTH_LONG).show();
            final TweetComposer composer = new TweetComposer(context, trackingId, trackingSource,
                    trackingCampaign);
            composer.postAcknowledgement("FaceBook", trackingId, trackingSource, trackingCampaign);
        }

        @Override
        public void onError(FacebookException error) {

        }
    };

    public ShareItDialog(Context context, String imageUrl, String offerTitle,
                         String merchantName, int contentType, CallbackManager callbackManager) {
        super(context);
        this.context = context;
        this.imageUrl = imageUrl;
        subtitle = offerTitle;
        title = merchantName;
        this.contentType = contentType;
        this.callbackManager = callbackManager;
    }

    public ShareItDialog(Context context,String imageUrl, String offerTitle, String merchantName, int contentType, CallbackManager callbackManager , String trackingId, String trackingSource  , String trackingCampaign) {
        super(context);
        this.context = context;
        this.imageUrl = imageUrl;
        subtitle = offerTitle;
        title = merchantName;
        this.contentType = contentType;
        this.callbackManager = callbackManager;
        this.trackingId = trackingId;
        this.trackingSource = trackingSource;
        this.trackingCampaign = trackingCampaign;
    }

    /**
     * Joins title and subtitle with ", " when both are non-empty; otherwise it uses subtitle if
     * non-empty, else title if non-empty, else nothing. It then appends a space and websiteUrl.
     * Example: title "Cafe" and subtitle "2 for 1" give "Cafe, 2 for 1 " plus the URL; title
     * "Cafe" and subtitle "" give "Cafe " plus the URL. Before any onCreate, websiteUrl is null
     * and the suffix is the text null.
     */
    public static String getHeaderText() {
        String retStr = "";
        if (subtitle == null || title == null) {

            if (title != null && !title.isEmpty()) {
                retStr = title;
            }
            if (subtitle != null && !subtitle.isEmpty()) {
                retStr = subtitle;
            }
        } else if (title.isEmpty() || subtitle.isEmpty()) {

            if (title != null && !title.isEmpty()) {
                retStr = title;
            }
            if (subtitle != null && !subtitle.isEmpty()) {
                retStr = subtitle;
            }
        } else {
            retStr = title + ", " + subtitle;
        }

        return retStr + " " + websiteUrl;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // bindViews must run before populateShareItems, which sets the adapter on listView. The
        // URL and name strings are loaded here, before any click can build a message.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.share_it_dialog_view);
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        bindViews();
        androidDownloadUrl = context.getString(R.string.AndroidAppDownloadURL);
        appDownloadUrl = context.getString(R.string.App_Download_URL);
        websiteUrl = context.getString(R.string.WebSiteURL);
        appName = context.getString(R.string.app_name);
        viaString = context.getString(R.string.via_string, AppConstants.appTitle);
        populateShareItems();
        loginManager = LoginManager.getInstance();
        // Callback registration for Facebook
        loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.d("FB LoginResult", loginResult.getAccessToken().getToken());
                AccessToken.setCurrentAccessToken(loginResult.getAccessToken());
                showFacebookShareDialog();
            }

            @Override
            public void onCancel() {
                Log.d("FB LoginResult", "Cancelled");
            }

            @Override
            public void onError(FacebookException e) {
                Log.d("FB LoginResult", e != null ? e.getMessage() : "onerror");
            }
        });
    }

    /**
     * The order of the rows fixes the positions onItemClick switches on: 0 email, 1 Facebook, 2
     * Twitter.
     */
    private void populateShareItems() {
        shareItems = new ArrayList<>();
        ShareItItem item = new ShareItItem();
        item.setShareOnText(context.getString(R.string.email));
        item.setResId(R.drawable.email_icon);
        shareItems.add(item);
        item = new ShareItItem();
        item.setShareOnText(context.getString(R.string.facebook));
        item.setResId(R.drawable.facebook_icon);
        shareItems.add(item);
        item = new ShareItItem();
        item.setShareOnText(context.getString(R.string.twitter));
        item.setResId(R.drawable.twitter_icon);
        shareItems.add(item);
        ShareItemAdapter shareAdapter = new ShareItemAdapter();
        listView.setAdapter(shareAdapter);
        shareAdapter.notifyDataSetChanged();
    }

    /**
     * Renders each ShareItItem as a label and icon, reusing a recycled row view when the list
     * passes one in.
     */
    private class ShareItemAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return shareItems.size();
        }

        @Override
        @SuppressLint("InflateParams")
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                LayoutInflater li = LayoutInflater.from(context);
                view = li.inflate(R.layout.shareit_item, parent, false);
            }

            TextView txtShareOn = (TextView) view.findViewById(R.id.textView1);
            ImageView imageView = (ImageView) view.findViewById(R.id.imageView1);

            txtShareOn.setText(shareItems.get(position).getShareOnText());
            imageView.setImageResource(shareItems.get(position).getResId());

            return view;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    private void bindViews() {
        listView = (ListView) findViewById(R.id.listview);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        // Positions follow populateShareItems; any other position only dismisses.
        switch (pos) {
            case 0:
                // For contentType 1 or 3 the subject is not set here and keeps its earlier value,
                // which is null on a fresh dialog.
                if (contentType == 0) {
                    subject = context.getString(R.string.check_out_this_deal);
                } else if (contentType == 2) {
                    subject = context.getString(R.string.my_reward);
                }
                // The email intent is sent from the download task's onPostExecute when imageUrl
                // is non-null, and at once without an image otherwise.
                loadShareImage();
                // The email acknowledgement is posted as soon as the row is tapped, before the
                // chooser appears or the image finishes loading.
                final TweetComposer composer = new TweetComposer(context, trackingId, trackingSource,
                        trackingCampaign);
                composer.postAcknowledgement("Email", trackingId, trackingSource, trackingCampaign);
                break;
            case 1:
                shareToFacebook();
                break;
            case 2:
                shareToTwitter();
                break;
            default:
                break;
        }
        // Every row dismisses at once. The download task, Facebook login and Twitter flows keep
        // running afterwards with the stored context.
        dismiss();
    }

    private void shareToFacebook() {
        // With an existing token the share dialog opens directly. Otherwise login starts, and the
        // callback registered in onCreate opens the dialog on success.
        if (AccessToken.getCurrentAccessToken() != null) {
            showFacebookShareDialog();
        } else {
            loginManager.logInWithPublishPermissions((Activity) context, Collections.singletonList("publish_actions"));
        }
    }

    /**
     * contentType 0 and 2 use the offer text and 3 the place text. Any other value returns
     * description unchanged, which is null unless an earlier call set it.
     */
    private String getEmailDescription() {

        if (contentType == 0 || contentType == 2) {
            description = context.getString(R.string.offer_share_email_description, appName, AppConstants.appTitle);
        } else if (contentType == 3) {
            description = context.getString(R.string.place_share_email_description, AppConstants.appTitle);
        }
        return description;
    }

    /**
     * Example with title "Cafe" and subtitle "2 for 1": "Cafe\n2 for 1\n\n", then the description,
     * a blank line, the via line and the website URL. After another blank line come the Android
     * label and URL, then the iPhone label and URL, each on its own line. A null title or subtitle
     * is left out; a null description appears as the text null.
     */
    private String buildShareMessage() {
        StringBuilder sb = new StringBuilder();
        if (title != null) {
            sb.append(title);
        }
        if (subtitle != null) {
            sb.append('\n');
            sb.append(subtitle);
        }
        sb.append('\n');
        sb.append('\n');
        sb.append(getEmailDescription())
                .append('\n').append('\n')
                .append(viaString).append('\n')
                .append(websiteUrl).append('\n').append('\n')
                .append(context.getString(R.string.get_the_android_app)).append('\n')
                .append(androidDownloadUrl).append('\n')
                .append(context.getString(R.string.get_the_iphone_app)).append('\n')
                .append(appDownloadUrl);
        return sb.toString();
    }

    /**
     * Without an image URL the text intent is sent at once. Otherwise the task shows a progress
     * dialog and sends the intent when the download ends, whether or not it succeeded.
     */
    private void loadShareImage() {
        if (imageUrl != null) {
            ImageDownloadTask imageDownloadTask = new ImageDownloadTask(imageUrl);
            imageDownloadTask.execute();
        } else {
            sendShareIntent(null);
        }
    }

    /**
     * When shareFile is null, or FileProvider cannot map it, only the subject and text go out. The
     * authority is the package name plus ".provider", which must match a provider declared for the
     * app.
     */
    private void sendShareIntent(File shareFile) {
        try {
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            Uri uri = null;
            if (shareFile != null) {
                try {
                    uri = FileProvider.getUriForFile(
                            context,
                            context.getApplicationContext().getPackageName() + ".provider",
                            shareFile);
                } catch (final Exception e) {
                    Log.v("Test", "In Exception");
                    e.printStackTrace();
                }
            }

            // The type stays text/plain even when an attachment stream is added.
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, buildShareMessage());
            if (uri != null) {
                intent.putExtra(Intent.EXTRA_STREAM, uri);
            }
            // Any exception while building or starting the chooser is printed, and the share then
            // does nothing.
            context.startActivity(Intent.createChooser(intent, AllPointRewardsApplication.getInstance().getResources().getString(R.string.share_with_friend_with_exclamation)));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * A stored token opens the composer at once. Otherwise login() starts, and the listener set
     * below opens the composer from onAuthorized; the failure callback does nothing.
     */
    private void shareToTwitter() {
        try {
            final TweetComposer composer = new TweetComposer(context, trackingId, trackingSource,
                    trackingCampaign);
            final TwitterApp mTwitter = new TwitterApp(context, context.getString(R.string.twitter_consumer_key),
                    context.getString(R.string.twitter_consumer_secret));
            if (mTwitter.hasAccessToken()) {
                composer.showComposer(imageUrl, 110);
            } else {
                mTwitter.login();
            }
            mTwitter.setListener(new TwitterApp.TwitterDialogListener() {
                @Override
                public void onAuthorized(final String token) {
                    composer.showComposer(imageUrl, 110);

                }

                @Override
                public void onFailure(final String message) {
                }
            });
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Paired with hideProgress by ImageDownloadTask's onPreExecute and onPostExecute. The dialog
     * is not cancelable, so it stays until the download finishes.
     */
    private void showProgress() {
        try {
            progressDialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
            progressDialog.setProgressStyle(ProgressDialog.THEME_HOLO_LIGHT);
            progressDialog.setMessage(context.getString(R.string.loading_with_ellipsis));
            progressDialog.setCancelable(false);
            progressDialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Does nothing when no progress dialog exists or it is no longer showing. Exceptions from
     * dismissing are printed.
     */
    private void hideProgress() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * imageUrl is shared as the link URL, not as a photo. canShow is checked after the content is
     * built, and when it is false a toast appears instead of the dialog.
     */
    private void showFacebookShareDialog() {
        ShareDialog shareDialog = new ShareDialog((Activity) context);
        shareDialog.registerCallback(callbackManager, shareCallback);
        boolean canShow = ShareDialog.canShow(ShareLinkContent.class);
        ShareLinkContent sharePhotoContent = new ShareLinkContent.Builder().setContentUrl(Uri.parse(imageUrl)).build();

        if (canShow) {
            shareDialog.show(sharePhotoContent);
        } else {
            Toast.makeText(context, R.string.error_colon_unable_to_share, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Downloads url on a background thread into shareImage, with the progress dialog shown and
     * hidden on the UI thread around it.
     */
    private class ImageDownloadTask extends AsyncTask<Object, Object, Object> {
        private final String url;

        private ImageDownloadTask(String url) {
            super();
            this.url = url;
        }

        @Override
        protected void onPreExecute() {
            showProgress();
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object... params) {

            InputStream inputStream = null;
            URLConnection connection = null;
            try {
                URL urlConnection = new URL(url);
                // The connection is wrapped by Firebase Performance instrumentation so the request
                // is measured; the result is still used as a plain URLConnection.
                connection = (URLConnection) FirebasePerfUrlConnection.instrument(urlConnection.openConnection());
                inputStream = connection.getInputStream();
                shareImage = BitmapFactory.decodeStream(inputStream);
            } catch (Exception ex) {
                // Ignored; sharing goes on without the image
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ignored) {
                        // Nothing more to release
                    }
                }
                // Only HTTP connections have disconnect; for other URL schemes, closing the stream
                // is the only cleanup.
                if (connection instanceof HttpURLConnection) {
                    ((HttpURLConnection) connection).disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the UI thread after the download, successful or not. The File returned by
            // composer.attachImage for the url and bitmap goes to sendShareIntent, which also
            // accepts null.
            hideProgress();
            final TweetComposer composer = new TweetComposer(context, trackingId, trackingSource,
                    trackingCampaign);
            sendShareIntent(composer.attachImage(imageUrl, shareImage));
        }
    }
}
