/*
 * Builds an HTML invite message with links to the Android and iPhone app downloads and sends it
 * with an ACTION_SEND intent typed text/html.
 */
package com.evrovia.allpointsrewards.core.util;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.Html;

import com.evrovia.riiser.R;

public class ShareHelper {

    public void shareInvite(Context context){


        String linkToAndroidApp = context.getString(R.string.AndroidAppDownloadURL);
        String linkToiPhoneApp = context.getString(R.string.App_Download_URL);

        StringBuilder message = new StringBuilder();
        message.append(context.getString(R.string.InviteAFriendBody))
                .append("<br/>");
        message.append(context.getString(R.string.get_the_android_app)).append("<br/>");
        // Each link is shown as its own URL text.
        message.append("<a href=\"").append(linkToAndroidApp).append("\">").append(linkToAndroidApp).append("</a>");
        message.append("<br/>");
        message.append(context.getString(R.string.get_the_iphone_app)).append("<br/>");
        message.append("<a href=\"").append(linkToiPhoneApp).append("\">").append(linkToiPhoneApp).append("</a>");

        sendHtmlEmail(context, context.getString(R.string.invite_a_friend_subject), message.toString());
    }

    private void sendHtmlEmail(Context context, String email_subject, String email_body) {

        Intent email;

        email = new Intent(Intent.ACTION_SEND).setType("text/html")
                .putExtra(Intent.EXTRA_SUBJECT, email_subject)
                .putExtra(Intent.EXTRA_EMAIL, "");

        // The two-argument fromHtml exists only from API 24, so older versions use the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){ // API 24 and above
            email.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(email_body, Html.FROM_HTML_MODE_LEGACY));
        } else { // Below API 24
            email.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(email_body));
        }

        // Throws ActivityNotFoundException when no installed app handles the intent.
        context.startActivity(email);
    }
}
