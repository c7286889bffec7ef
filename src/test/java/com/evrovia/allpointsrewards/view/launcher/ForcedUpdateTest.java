/*
 * Starts its own backend from a temporary copy of the seed whose minimum version is raised to
 * 99.0, then checks that launching shows the unsupported-version message and that tapping OK
 * leaves no screen. The class-level setup and teardown bracket every test here, so one backend
 * process serves the whole class.
 */
package com.evrovia.allpointsrewards.view.launcher;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evrovia.allpointsrewards.AppTest;
import device.Device;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The app-launch check against a backend whose minimum version is above the app's. */
public class ForcedUpdateTest extends AppTest {
    private static Process server;

    @BeforeClass
    public static void startBackend() throws Exception {
        String seed = System.getProperty("backend.seed");
        Path old = Files.createTempFile("seed", ".json");
        // Only the exact text "minVersion": "5.0.0" is replaced; if the seed spells it otherwise
        // the copy keeps the normal minimum.
        Files.writeString(old, Files.readString(Path.of(seed)).replace("\"minVersion\": \"5.0.0\"", "\"minVersion\": \"99.0\""));
        System.setProperty("backend.seed", old.toString());
        try {
            server = Device.startBackend();
        } finally {
            // The property goes back in finally, so later classes read the original seed even if
            // startup throws.
            System.setProperty("backend.seed", seed);
        }
    }

    @AfterClass
    public static void stopBackend() throws Exception {
        server.destroy();
        // waitFor blocks until the process has exited before the class ends.
        server.waitFor();
    }

    @Test
    public void anUnsupportedVersionMustUpdateAndTheAppCloses() throws Exception {
        skipToDashboard();
        assertTrue(device.texts().contains("This version is no longer supported. Please update the app."));
        // A null result from act after OK is what the test takes as the app having closed.
        assertNull(device.act("tap OK"));
    }
}
