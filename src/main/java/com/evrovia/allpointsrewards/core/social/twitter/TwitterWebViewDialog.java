/*
 * Shows the Twitter authorize page in a dialog: a vertical panel with a title bar over a WebView,
 * sized by screen orientation. The WebViewClient watches each URL for the app's callback prefix.
 * On the first match it hands the full URL to listener.onAuthorized and closes the dialog; page
 * errors go to onFailure. A progress dialog covers each page load, and the title follows the
 * loaded page's title.
 */
package com.evrovia.allpointsrewards.core.social.twitter;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrovia.riiser.R;

class TwitterWebViewDialog extends Dialog {
    private final TwitterApp.TwitterDialogListener listener;
    private final String url;
    /**
     * Width and height in dp, converted to pixels in onCreate.
     */
    private static final float[] LANDSCAPE_SIZE = {460.0F, 260.0F};
    private static final float[] PORTRAIT_SIZE = {280.0F, 420.0F};
    private static final FrameLayout.LayoutParams FILL_PARENT_PARAMS = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    private ProgressDialog progressDialog;
    private WebView webView;
    private LinearLayout panel;
    private TextView titleView;

    TwitterWebViewDialog(Context context, String paramString, TwitterApp.TwitterDialogListener paramTwitterDialogListener) {
        super(context);
        this.url = paramString;
        this.listener = paramTwitterDialogListener;
    }

    /**
     * setupTitleBar calls requestWindowFeature, which must come before any content is added, so it
     * runs ahead of addContentView.
     */
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.progressDialog = new ProgressDialog(getContext(), ProgressDialog.THEME_HOLO_LIGHT);
        this.progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.progressDialog.setMessage("Loading...");
        this.panel = new LinearLayout(getContext());
        this.panel.setOrientation(LinearLayout.VERTICAL);
        setupTitleBar();
        setupWebView();
        Display localDisplay = getWindow().getWindowManager().getDefaultDisplay();
        int width = localDisplay.getWidth();
        int height = localDisplay.getHeight();

        float density = getContext().getResources().getDisplayMetrics().density;
        float[] size;
        // Portrait when the display is taller than it is wide.
        if (width < height)
            size = PORTRAIT_SIZE;
        else
            size = LANDSCAPE_SIZE;
        // Adding 0.5 before the int cast rounds to the nearest pixel. Example: portrait at density
        // 2.0 gives 280*2+0.5=560.5, which becomes 560 wide, and 420*2+0.5=840.5, which becomes
        // 840 tall.
        addContentView(this.panel, new FrameLayout.LayoutParams((int) (size[0] * density + 0.5F), (int) (size[1] * density + 0.5F)));
    }

    @SuppressLint("SetTextI18n")
    private void setupTitleBar() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Drawable icon = getContext().getResources().getDrawable(R.drawable.twitter_icon);
        this.titleView = new TextView(getContext());
        this.titleView.setText("Twitter");
        this.titleView.setTextColor(Color.WHITE);
        this.titleView.setTypeface(Typeface.DEFAULT_BOLD);
        this.titleView.setBackgroundColor(-4466711);
        // Padding values are in raw pixels, not dp.
        this.titleView.setPadding(6, 4, 4, 4);
        this.titleView.setCompoundDrawablePadding(6);
        this.titleView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        this.panel.addView(this.titleView);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        this.webView = new WebView(getContext());
        this.webView.setVerticalScrollBarEnabled(false);
        this.webView.setHorizontalScrollBarEnabled(false);
        // The custom client intercepts the callback redirect and drives the progress dialog and
        // the title.
        this.webView.setWebViewClient(new DialogWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.loadUrl(this.url);
        this.webView.setLayoutParams(FILL_PARENT_PARAMS);
        this.panel.addView(this.webView);
    }

    /**
     * isAuthorized makes onAuthorized fire at most once, because both shouldOverrideUrlLoading and
     * onLoadResource can see the callback URL.
     */
    private class DialogWebViewClient extends WebViewClient {
        private boolean isAuthorized;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d("Twitter-WebView", "Redirecting URL " + url);
            boolean isOveridden;

            // Returning true keeps the WebView from loading the callback page itself.
            if (url.startsWith("https://www.loyaltyhub.example/")) {
                if (!isAuthorized) {
                    isAuthorized = true;
                    listener.onAuthorized(url);
                }
                dismiss();
                isOveridden= true;
            } else if (url.startsWith("authorize")) {
                isOveridden = false;
            }
            else{
                isOveridden = false;}

            // False lets the WebView load the URL normally.
            return isOveridden;
        }

        @Override
        public void onLoadResource(WebView webView, String url) {
            Log.d("Twitter-WebView", "Redirecting URL " + url);
            // Catches the callback when it arrives as a resource load rather than a navigation.
            if (url.startsWith("https://www.loyaltyhub.example/")) {
                if (!isAuthorized) {
                    isAuthorized = true;
                    listener.onAuthorized(url);
                }
                dismiss();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.d("Twitter-WebView", "Page error: " + description);

            super.onReceivedError(view, errorCode, description, failingUrl);
            // TwitterApp's bridge listener replaces this description with its own fixed message.
            listener.onFailure(description);
            dismiss();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d("Twitter-WebView", "Loading URL: " + url);
            super.onPageStarted(view, url, favicon);
            TwitterWebViewDialog.this.progressDialog.show();
        }

        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            String strTitle = TwitterWebViewDialog.this.webView.getTitle();
            // Keeps "Twitter" when the page has no title.
            if ((strTitle != null) && (strTitle.length() > 0))
                TwitterWebViewDialog.this.titleView.setText(strTitle);
            TwitterWebViewDialog.this.progressDialog.dismiss();
        }
    }

}
