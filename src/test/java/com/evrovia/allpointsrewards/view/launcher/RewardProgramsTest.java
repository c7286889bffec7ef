/*
 * Restarts the backend on a seed copy with a second program, Sparkle Wash Club, and moves the
 * seed's second reward to it, then checks that the rewards screen lists the programs and that
 * opening that program shows its reward only. The original seed path is saved in a static field
 * and put back in the property after the class.
 */
package com.evrovia.allpointsrewards.view.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** With several reward programs the rewards screen lists them, and a program opens its own list. */
public class RewardProgramsTest extends SignedInTest {
    private static String seed;

    @BeforeClass
    public static void secondProgram() throws Exception {
        // The running backend is stopped before the seed property is changed, and started again
        // only after the copy is written.
        stopBackend();
        seed = System.getProperty("backend.seed");
        JsonObject db = JsonParser.parseString(Files.readString(Path.of(seed))).getAsJsonObject();
        JsonObject wash = new JsonObject();
        wash.addProperty("RetailerId", "2");
        wash.addProperty("RetailerName", "Sparkle Wash Club");
        db.getAsJsonArray("programs").add(wash);
        // Index 1 is the second entry of the rewards array; its ProgramRetailerId becomes "2",
        // tying it to the new program's RetailerId.
        db.getAsJsonArray("rewards").get(1).getAsJsonObject().addProperty("ProgramRetailerId", "2");
        Path two = Files.createTempFile("seed-two-programs", ".json");
        Files.writeString(two, db.toString());
        System.setProperty("backend.seed", two.toString());
        Thread.sleep(1000);
        startBackend();
    }

    @AfterClass
    public static void restoreSeed() {
        System.setProperty("backend.seed", seed);
    }

    @Test
    public void severalProgramsShowAListAndEachOpensItsRewards() throws Exception {
        logInAt(LAKESHORE);
        drawer("Rewards");
        device.act("wait 2");
        assertEquals(NewRewardActivity.class, device.top().getClass());
        // The whole text list is the assert message, so a failure shows what the screen held.
        assertTrue(device.texts().toString(), device.texts().toString().contains("Sparkle Wash Club"));
        device.act("tap Sparkle Wash Club");
        device.act("wait 2");
        assertEquals(RewardListActivity.class, device.top().getClass());
        assertTrue(device.texts().contains("[reward_title] Free car wash"));
        // Points catalog must be absent, so the list holds only the chosen program's rewards.
        assertTrue(!device.texts().contains("[reward_title] Points catalog"));
    }
}
