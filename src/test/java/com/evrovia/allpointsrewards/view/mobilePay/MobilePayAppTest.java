package com.evrovia.allpointsrewards.view.mobilePay;

import static org.junit.Assert.assertTrue;

import com.evrovia.allpointsrewards.AppTest;

/** Mobile pay runs: Jane logs in from the app's start, her device stands at a place, and she opens mobile pay from the menu. */
abstract class MobilePayAppTest extends AppTest {
    static final String LAKESHORE = "Evrovia Fuel Lakeshore 100 N Lake Shore Dr Chicago, IL 60601";

    void openMobilePay(String latLng) throws Exception {
        device.launch();
        act("tap Next", "tap Next", "tap Get Started", "tap Log In", "type input_email jane.doe@example.com",
                "type input_password Passw0rd!", "tap sign_in_button", "location " + latLng, "wait 2", "menu Mobile Pay");
    }

    void act(String... actions) throws Exception {
        for (String a : actions) device.act(a);
    }

    void shows(String... texts) {
        for (String t : texts) assertTrue(t + " in " + device.texts(), device.texts().contains(t));
    }
}
