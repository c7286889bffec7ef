package com.evrovia.allpointsrewards.view.launcher;

import com.evrovia.allpointsrewards.AppTest;

/** Starts the app as a new user who logs in with a seed account, allows location and stands at a place. */
public abstract class SignedInTest extends AppTest {
    protected void logInAt(String latLng) throws Exception {
        device.launch();
        for (String action : new String[]{"tap Next", "tap Next", "tap Get Started", "tap Log In", "type input_email jane.doe@example.com",
                "type input_password Passw0rd!", "tap sign_in_button", "wait 2", "allow", "location " + latLng, "wait 2"}) {
            device.act(action);
        }
    }

    protected void drawer(String item) throws Exception {
        // The drawer's slide runs only while the screen is drawn, so it is opened at once, as the toolbar's home button does.
        ((android.support.v4.widget.DrawerLayout) device.top().findViewById(com.evrovia.riiser.R.id.drawer_layout)).openDrawer(android.view.Gravity.START, false);
        device.act("menu " + item);
        device.act("wait 2");
    }

    protected static final String LAKESHORE = "41.8853 -87.6167", SPRINGFIELD = "39.8011 -89.6437";
}
