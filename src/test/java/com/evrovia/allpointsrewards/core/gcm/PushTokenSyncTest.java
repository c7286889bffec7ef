/*
 * Logs in through the onboarding screens while Traffic records backend calls. It then checks that
 * the token stored as synced equals the Firebase token for the default sender, and that a forced
 * resync makes the backend answer that the token already exists.
 */
package com.evrovia.allpointsrewards.core.gcm;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;
import com.evrovia.allpointsrewards.AppTest;
import com.evrovia.allpointsrewards.core.Traffic;
import com.evrovia.allpointsrewards.model.PushNotificationTokenService;
import com.evrovia.riiser.R;
import com.google.firebase.iid.FirebaseInstanceId;
import java.util.List;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PushTokenSyncTest extends AppTest {
    @Test
    public void loginPostsTokenWhichTheBackendKeeps() throws Exception {
        // Created before launch so the login's token post goes through the recording client.
        Traffic traffic = new Traffic();
        device.launch();
        for (String a : new String[]{"tap Next", "tap Next", "tap Get Started", "tap Log In", "type input_email jane.doe@example.com",
                "type input_password Passw0rd!", "tap sign_in_button", "wait 2"}) device.act(a);
        android.content.Context app = RuntimeEnvironment.getApplication();
        String token = FirebaseInstanceId.getInstance().getToken(app.getString(R.string.gcm_defaultSenderId), "FCM");
        // Once login finishes, the synced-token preference must hold exactly the current Firebase
        // token.
        assertEquals(token, PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(R.string.pref_synced_push_notification_token), null));

        PushNotificationTokenService.Companion.resync(app);
        device.act("wait 2");
        List<String> answers = traffic.to("SendNotificationToken");
        assertEquals("{\"Success\":true,\"Message\":\"The token was saved.\"}", answers.get(0));
        // The first SendNotificationToken answer is the save made at login. The last, after the
        // resync, is the backend refusing the same token again.
        assertEquals("{\"Success\":false,\"Message\":\"Token already exists!\"}", answers.get(answers.size() - 1));
    }
}
