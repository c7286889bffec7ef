/*
 * Lets the user compose a tweet in a dialog, posts it through twitter4j on background AsyncTasks,
 * and after a successful post sends a share acknowledgement to the app's server. showComposer
 * fills the dialog and, when given an image path, loads the image with Volley and writes it as a
 * PNG into the external cache; that file is held in the shared imageFile field. Pressing Post runs
 * TweetWithFileTask, which uploads that file with the text, or posts the text alone when the file
 * is missing or empty, and then deletes the file. When Twitter reports the status is over 140
 * characters, postTweet splits the text into an image tweet, which downloads the image into the
 * cache again, and a text-only tweet. showComposer must run before any posting, because the
 * posting code reads its dialog views.
 */
package com.evrovia.allpointsrewards.core.utility;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.evrovia.allpointsrewards.core.StringUtilsKt;
import com.evrovia.allpointsrewards.core.social.twitter.TwitterTokenStore;
import com.evrovia.allpointsrewards.core.config2.AppConstants;
import com.evrovia.allpointsrewards.core.utility.share.ShareItDialog;
import com.evrovia.allpointsrewards.model.SmoAcknowledgementRequest;
import com.evrovia.allpointsrewards.view.ViewUtilsKt;
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication;
import com.evrovia.allpointsrewards.view.observableUtil.ObservableUtil;
import com.evrovia.riiser.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.CountDownLatch;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;
import twitter4j.media.ImageUpload;
import twitter4j.media.ImageUploadFactory;

public class TweetComposer {
    private final Context context;
    private EditText descriptionField;
    private TextView counterView;
    /**
     * Image address used both to load the picture and, through CommonUtils.encodePathSegments, to
     * name its cache file. postTweet adds an image tweet only when this is non-null.
     */
    private String imagePath;
    private Dialog dialog;
    private final ImageLoader imageLoader;
    private int maxLength;
    /**
     * Cache file holding the image to upload. saveBitmapToCache and downloadImageToCache set it,
     * and TweetWithFileTask deletes it and sets it to null after each attempt.
     */
    private File imageFile;

    /**
     * Identify what was shared; they are only passed on to postAcknowledgement after a successful
     * post.
     */
    private final String shareFeatureType, dealRewardPlaceId, placeId;

    public TweetComposer(Context context,String shareFeatureType, String dealRewardPlaceId, String placeId) {
        this.context = context;
        this.imageLoader = AllPointRewardsApplication.getInstance().getImageLoader();
        this.shareFeatureType = shareFeatureType;
        this.dealRewardPlaceId = dealRewardPlaceId;
        this.placeId = placeId;
    }


    /**
     * Builds the acknowledgement with the current login id and returns without sending when there
     * is no network. Otherwise it posts the request as JSON to the SetSMOAcknowledgement endpoint
     * and subscribes without reading the result. The callers in this class pass the stored fields,
     * which these parameters shadow.
     */
    public void postAcknowledgement(final String socialNetType, final String shareFeatureType, final String dealRewardPlaceId,
                               final String placeId){

        SmoAcknowledgementRequest ack = new SmoAcknowledgementRequest();
        ack.setDealRewardPlaceId(dealRewardPlaceId);
        ack.setPlaceId(placeId);
        ack.setShareFeatureType(shareFeatureType);
        ack.setSocialMediaType(socialNetType);
        ack.setLoginId(CommonUtils.getLoginId(context));
        if (!ObservableUtil.isNetworkConnected(context)) {
            return ;
        }
        ViewUtilsKt.postRequestSingle(Uri.parse(AppConstants.baseUrl + "ComponentsService.svc/SetSMOAcknowledgement"),
                RequestBody.create(MediaType.get("application/json; charset=utf-8"),
                ViewUtilsKt.toJson(ack))).ignoreElement().subscribe();


    }


    /**
     * imagePath must be stored first, because saveBitmapToCache derives the cache file name from
     * it.
     */
    public File attachImage(String imagePath, Bitmap bitmap) {
        this.imagePath = imagePath;
        return saveBitmapToCache(bitmap);
    }
    /**
     * The target path is the external cache directory (or an empty prefix when there is none), a
     * "/", and the encoded name. A null bitmap still returns the File without writing it; null is
     * returned only when creating or writing the file throws. The stream is closed in finally in
     * both cases.
     */
    private File saveBitmapToCache(Bitmap bitmap){
        OutputStream out = null;
        try {
            File dir = AllPointRewardsApplication.getInstance().getExternalCacheDir();
            final String filepath = (dir != null ? dir.getPath() : "") + "/" + CommonUtils.encodePathSegments(imagePath);
            imageFile = new File(filepath);
            out = null;
            if (bitmap != null) {
                out = new FileOutputStream(imageFile);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            return imageFile;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
    /**
     * Must run off the main thread: the await below blocks until the main thread runs the posted
     * loader call, so called from the main thread it would never return. A non-empty cache file is
     * reused without loading, and spaces in the address become %20 before the request. The path is
     * returned even when no bitmap arrived, so callers check the file's size.
     */
    private String downloadImageToCache(String imagePath) throws Exception {
        File dir = AllPointRewardsApplication.getInstance().getExternalCacheDir();
        final String filepath = (dir != null ? dir.getPath() : "") + "/" + CommonUtils.encodePathSegments(imagePath);
        imageFile = new File(filepath);
        if (imageFile.exists() && imageFile.length() > 0) {
            return filepath;
        }
        String imagePath1 = StringUtilsKt.replace(imagePath, " ", "%20");
        final Bitmap[] bitmap = new Bitmap[1];
        // the loader runs on the main thread; this thread waits for a bitmap or the final response
        final CountDownLatch latch = new CountDownLatch(1);
        new Handler(Looper.getMainLooper()).post(() ->
        AllPointRewardsApplication.getInstance().getImageLoader().get(imagePath1, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                final Bitmap bitmap1 = response.getBitmap();
                if (bitmap1 != null) {
                    bitmap[0] = bitmap1;
                }
                // Volley answers a cache miss at once with a null bitmap. That call must not
                // release the latch, or the wait would end before the network result arrives.
                if (bitmap1 != null || !isImmediate) {
                    latch.countDown();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                latch.countDown();
            }
        }));
        latch.await();
        if (bitmap[0] != null) {
            OutputStream out = null;
            try {
                out = new FileOutputStream(imageFile);
                bitmap[0].compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (out != null) {
                    out.close();
                }
            }
        }
        return filepath;
    }

    /**
     * maxLength caps the input through a LengthFilter and is also the starting value of the
     * remaining-characters counter.
     */
    public void showComposer(String imagePath, int maxLength) {

        this.maxLength = maxLength;
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.twitter_dialog);
        dialog.setCanceledOnTouchOutside(false);

        this.imagePath = imagePath;

        counterView = (TextView) dialog.findViewById(R.id.tweetCount);
        counterView.setText(String.valueOf(maxLength));

        final ImageView imageView = (ImageView) dialog.findViewById(R.id.tweetImage);

        descriptionField = (EditText) dialog.findViewById(R.id.tweetDescription);
        descriptionField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        // The watcher is attached before the header text is set, so the counter already accounts
        // for the prefilled text.
        descriptionField.addTextChangedListener(counterWatcher);
        descriptionField.setText(ShareItDialog.getHeaderText());
        // Puts the cursor after the prefilled text.
        descriptionField.setSelection(descriptionField.getText().length());

        if (StringUtilsKt.isNotNullOrEmpty(imagePath)) {
            // On a cache miss the immediate response has a null bitmap, which only sets imageFile
            // without writing it; the later response shows the bitmap and writes the PNG. When the
            // load fails, no PNG is written, so posting falls back to text alone.
            imageLoader.get(imagePath, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    imageView.setImageBitmap(response.getBitmap());
                    saveBitmapToCache(response.getBitmap());
                }

                @Override
                public void onErrorResponse(VolleyError error) {

                }
            });
        }

        TextView cancelButton = (TextView) dialog.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(this::onCancelClicked);

        TextView postButton = (TextView) dialog.findViewById(R.id.postButton);
        postButton.setOnClickListener(this::onPostClicked);
        dialog.show();
    }

    /**
     * Only closes the dialog; a cache file already written stays on disk.
     */
    private void onCancelClicked(View view) {
        dialog.dismiss();
    }

    /**
     * executeOnExecutor calls onPreExecute on this thread before returning, so the task captures
     * the text before the dialog is dismissed.
     */
    private void onPostClicked(View view) {
        new TweetWithFileTask()
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        dialog.dismiss();
    }

    /**
     * Runs from TweetWithFileTask's onPostExecute after that task has deleted imageFile, so
     * TweetWithImageTask fetches the image again. For example, 150 trimmed characters give an
     * image tweet of characters 0–79 and a text tweet of 80–149. With no image path, or 80
     * characters or fewer, the whole text goes as one text tweet.
     */
    private void postTweet() {
        String tweetText = descriptionField.getText().toString().trim();
        // long text: the first 80 characters go with the image, the rest as a plain tweet
        if (imagePath != null && tweetText.length() > 80) {
            sendTweetWithImage(tweetText.substring(0,80));
            sendTextTweet(tweetText.substring(80,tweetText.length()));
        } else {
            sendTextTweet(tweetText);
        }
    }

    /**
     * execute() queues on AsyncTask's serial executor, so the image tweet that postTweet queues
     * first runs before this text tweet.
     */
    private void sendTextTweet(String tweetText) {
        new TweetPostTask().execute(tweetText);
    }

    private void sendTweetWithImage(String tweetText) {
        new TweetWithImageTask().execute(tweetText);
    }

    /**
     * Shows how many characters are left: with maxLength 140 and 25 characters typed it shows 115.
     * The LengthFilter keeps the count from going below zero.
     */
    private final TextWatcher counterWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            int remainingLength = maxLength - s.length();
            counterView.setText(String.valueOf(remainingLength));
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Posts text only and just logs the outcome; no toast or acknowledgement follows.
     */
    private class TweetPostTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            return sendTweetText(params);
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(String result) {
            logResult(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            handleProgress(values);
        }

        /**
         * Requires an access token saved in TwitterTokenStore, combined with the consumer key and
         * secret resources into a client. Returns the status's string form, or null when the
         * update throws.
         */
        protected String sendTweetText(String... params) {
            TwitterTokenStore tokenStore = new TwitterTokenStore(context);
            AccessToken accessToken = tokenStore.loadToken();

            Twitter twitter = null;
            ConfigurationBuilder builder = new ConfigurationBuilder();
            builder.setOAuthConsumerKey(context.getString(R.string.twitter_consumer_key));
            builder.setOAuthConsumerSecret(context.getString(R.string.twitter_consumer_secret));
            String access_token = accessToken.getToken();
            String access_token_secret = accessToken.getTokenSecret();
            Configuration configuration = builder.setOAuthAccessToken(access_token).setOAuthAccessTokenSecret(access_token_secret).build();
            TwitterFactory factory = new TwitterFactory(configuration);
            twitter = factory.getInstance();

            twitter4j.Status response = null;
            try {
                response = twitter.updateStatus(params[0]);
                Log.e("Twitter Response--->>>", response != null ? response.toString() : null);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return (response != null && StringUtilsKt.isNotNullOrEmpty(response.toString())) ? response.toString() : null;
        }

        protected void logResult(String result) {
            Log.d("TweetSender", "" + result);
        }

        protected void handleProgress(Integer... values) {
        }
    }

    /**
     * Posts the first part of a split tweet with the image, downloading it into the cache again
     * because the file task has already removed imageFile.
     */
    private class TweetWithImageTask extends AsyncTask<String, Integer, String> {
        /**
         * Exception message set in doInBackground and read by showResult on the main thread to
         * choose the toast.
         */
        String error;
        @Override
        protected String doInBackground(String... params) {
            return uploadImageTweet(params);
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(String result) {
            showResult(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            handleProgress(values);
        }

        /**
         * Sends nothing unless imagePath is set. A non-empty cached file is uploaded with the
         * text; otherwise the text is posted alone. Returns the upload URL, else the status
         * string, else null.
         */
        protected String uploadImageTweet(String... params) {

            TwitterTokenStore store = new TwitterTokenStore(context);
            AccessToken token = store.loadToken();
            ConfigurationBuilder builder = new ConfigurationBuilder();
            builder.setOAuthConsumerKey(context.getString(R.string.twitter_consumer_key));
            builder.setOAuthConsumerSecret(context.getString(R.string.twitter_consumer_secret));
            String access_token = token.getToken();
            String access_token_secret = token.getTokenSecret();
            Configuration configuration = builder.setOAuthAccessToken(access_token).setOAuthAccessTokenSecret(access_token_secret).build();
            final ImageUpload upload = new ImageUploadFactory(configuration).getInstance();
            Twitter twitter = new TwitterFactory(configuration).getInstance();
            twitter4j.Status response = null;
            String url = null;
            try {
                if (imagePath != null) {
                    String filePath = downloadImageToCache(imagePath);
                    if (filePath != null) {
                        File file = new File(filePath);
                        if (file.exists() && file.length() > 0) {
                            url = upload.upload(file, params[0]);
                        } else {
                            response = twitter.updateStatus(params[0]);
                            Log.e("Twitter Response--->>>", response + "");
                        }
                    } else {
                        response = twitter.updateStatus(params[0]);
                        Log.e("Twitter Response--->>>", response + "");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                error = e.getMessage();
            }

            if (StringUtilsKt.isNotNullOrEmpty(url)) {
                return url;
            }
            return (response != null && StringUtilsKt.isNotNullOrEmpty(response + "")) ? response + "" : null;
        }

        /**
         * Success shows the posted toast and sends the acknowledgement. A duplicate-status error
         * gets its own toast, an over-140-characters error is silent, and any other error gets the
         * generic toast. A null result with no error shows nothing.
         */
        protected void showResult(String url) {

            if (StringUtilsKt.isNotNullOrEmpty(url)) {
                Toast.makeText(context, context.getString(R.string.your_tweet_was_posted), Toast.LENGTH_SHORT).show();
                postAcknowledgement("Twitter", shareFeatureType, dealRewardPlaceId, placeId);
            } else if (StringUtilsKt.isNotNullOrEmpty(error)) {
                if (error.contains("Status is a duplicate")) {
                    Toast.makeText(context, context.getString(R.string.tweet_duplicate), Toast.LENGTH_SHORT).show();
                }else if(!error.contains("Status is over 140 characters.")){
                    Toast.makeText(context, context.getString(R.string.tweet_error), Toast.LENGTH_SHORT).show();
                }
            }
        }

        protected void handleProgress(Integer... values) {
        }
    }

    /**
     * First attempt after Post: it uploads the cached image with the full text, and on a too-long
     * error hands over to postTweet.
     */
    private class TweetWithFileTask extends AsyncTask<URL, Integer, String> {
        String error;
        /**
         * Trimmed text captured on the main thread in onPreExecute, so the background work reads
         * this copy instead of the view.
         */
        String description;
        @Override
        protected String doInBackground(URL... params) {
            return uploadFileTweet(params);
        }

        @Override
        protected void onPreExecute() {
            description = descriptionField.getText().toString().trim();
        }

        @Override
        protected void onPostExecute(String result) {
            showResult(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            handleProgress(values);
        }

        /**
         * Sends only when imageFile is set: a non-empty file is uploaded with the text, otherwise
         * the text is posted alone. With no imageFile, nothing is sent and null is returned. The
         * file is deleted and the field cleared in finally, whatever the outcome.
         */
        protected String uploadFileTweet(URL... params) {

            TwitterTokenStore store = new TwitterTokenStore(context);
            AccessToken token = store.loadToken();
            ConfigurationBuilder builder = new ConfigurationBuilder();
            builder.setOAuthConsumerKey(context.getString(R.string.twitter_consumer_key));
            builder.setOAuthConsumerSecret(context.getString(R.string.twitter_consumer_secret));
            String access_token = token.getToken();
            String access_token_secret = token.getTokenSecret();
            Configuration configuration = builder.setOAuthAccessToken(access_token).setOAuthAccessTokenSecret(access_token_secret).build();
            final ImageUpload upload = new ImageUploadFactory(configuration).getInstance();
            Twitter twitter = new TwitterFactory(configuration).getInstance();
            twitter4j.Status response = null;
            String url = null;
            try {
                if (imageFile != null) {
                    if (imageFile.exists() && imageFile.length() > 0) {
                        url = upload.upload(imageFile, description);
                    } else {
                        response = twitter.updateStatus(description);
                        Log.e("Twitter Response--->>>", response + "");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                error = e.getMessage();
            } finally {
                if (imageFile != null) {
                    imageFile.delete();
                    imageFile = null;
                }
            }

            if (StringUtilsKt.isNotNullOrEmpty(url)) {
                return url;
            }
            return (response != null && StringUtilsKt.isNotNullOrEmpty(response + "")) ? response + "" : null;
        }

        /**
         * Handles results like the image task, except that an over-140-characters error starts the
         * split posting. The image half of that split then reports through
         * TweetWithImageTask.showResult.
         */
        protected void showResult(String url) {

            if (StringUtilsKt.isNotNullOrEmpty(url)) {
                Toast.makeText(context, context.getString(R.string.your_tweet_was_posted), Toast.LENGTH_SHORT).show();
                postAcknowledgement("Twitter", shareFeatureType, dealRewardPlaceId, placeId);
            } else if (StringUtilsKt.isNotNullOrEmpty(error)) {
                if (error.contains("Status is a duplicate")) {
                    Toast.makeText(context, context.getString(R.string.tweet_duplicate), Toast.LENGTH_SHORT).show();
                }else if(error.contains("Status is over 140 characters.")){
                    // too long for one tweet: post it split in two
                    postTweet();
                }else{
                    Toast.makeText(context, context.getString(R.string.tweet_error), Toast.LENGTH_SHORT).show();
                }
            }
        }

        protected void handleProgress(Integer... values) {
        }
    }
}
