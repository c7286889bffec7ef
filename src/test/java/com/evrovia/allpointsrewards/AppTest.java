package com.evrovia.allpointsrewards;

import device.Device;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

/** Runs the app as the start command does: the backend stand-in on this machine and a person on the device stand-in. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public abstract class AppTest {
    private static Process server;
    protected Device device;

    @BeforeClass
    public static void startBackend() throws Exception {
        server = Device.startBackend();
    }

    @AfterClass
    public static void stopBackend() throws Exception {
        server.destroy();
        server.waitFor();
    }

    @Before
    public void startApp() throws Exception {
        Device.startProcess();
        device = new Device(false);
    }

    /** Goes through the first run's slides and skips signing up, as a new user does. */
    protected void skipToDashboard() throws Exception {
        device.launch();
        for (String action : new String[]{"tap Next", "tap Next", "tap Get Started", "tap Skip"}) device.act(action);
    }

    /** Opens Settings from the drawer and lets time pass until its list shows (it waits for location and the network). */
    protected void openSettings() throws Exception {
        if (!device.texts().contains("[design_menu_item_text] Home")) device.act("menu home");
        device.act("menu Settings");
        waitFor("Change Password");
    }

    /** Lets time pass until the screen shows the text. */
    protected void waitFor(String text) throws Exception {
        for (int i = 0; i < 20 && !device.texts().toString().contains(text); i++) device.act("wait 0.5");
    }
}
