package com.evrovia.allpointsrewards.view.rewardsAccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evrovia.allpointsrewards.AppTest;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The backend serves the seed with the remote config's rewards account set to cards and the mobile ID on (a copy; nothing committed changes). */
public class RewardCardsTest extends AppTest {
    /**
     * Read once when the class loads, before startBackend replaces the property, so restoreSeed
     * can put the original path back.
     */
    private static final String SEED = System.getProperty("backend.seed");

    /** Stands in for AppTest's, so that the backend starts on the copy. */
    @BeforeClass
    public static void startBackend() throws Exception {
        Path cards = Files.createTempFile("seed-cards", ".json");
        // String.replace changes only text that matches exactly, spacing included. If the seed is
        // formatted differently, the copy silently keeps the original values.
        Files.writeString(cards, Files.readString(Path.of(SEED)).replace("\"mobileId\": {\"enabled\": false}", "\"mobileId\": {\"enabled\": true}")
                .replace("\"state\": \"tag\"", "\"state\": \"card\""));
        System.setProperty("backend.seed", cards.toString());
        // This static method has the same name as AppTest's, so JUnit 4 runs only this one and it
        // must start the backend itself, after the property points at the copy.
        AppTest.startBackend();
    }

    @AfterClass
    public static void restoreSeed() {
        System.setProperty("backend.seed", SEED);
    }

    private void rewardsAccount() throws Exception {
        device.launch();
        // The onboarding taps, then sign-in with the seeded account, done in this order; the waits
        // give the sign-in time to finish before settings is opened.
        for (String a : new String[]{"tap Next", "tap Next", "tap Get Started", "tap Log In", "type input_email jane.doe@example.com",
                "type input_password Passw0rd!", "tap sign_in_button", "wait 2", "wait 1"}) device.act(a);
        openSettings();
        for (String a : new String[]{"tap Rewards Account", "wait 1"}) device.act(a);
    }

    @Test
    public void cardsAreListedAddedAndRemoved() throws Exception {
        rewardsAccount();
        assertTrue(device.texts().contains("[cardTitle] Rewards key tag"));
        // AB1 does not fit the key tag number format, so the add screen stays on top with the
        // error. ABC123 is accepted and the card screen shows it masked to its last four
        // characters.
        for (String a : new String[]{"tap Rewards key tag", "type inputCardNumber AB1", "menu link_card", "wait 1"}) device.act(a);
        assertEquals(AddRewardCardActivity.class, device.top().getClass());
        assertTrue(device.texts().contains("This is not a valid Rewards key tag number."));
        for (String a : new String[]{"tap OK", "type inputCardNumber ABC123", "menu link_card", "wait 1"}) device.act(a);
        assertEquals(ModifyRewardCardActivity.class, device.top().getClass());
        assertTrue(device.texts().contains("[barcodeNumber] **** C123"));
        for (String a : new String[]{"menu remove_card", "tap Remove", "wait 1"}) device.act(a);
        assertEquals(RewardsAccountActivity.class, device.top().getClass());
        // The count of two linked cards after removal comes from what the seed already links for
        // this account.
        assertEquals(2, device.texts().stream().filter(t -> t.equals("[linkedText] This card is linked")).count());
    }

    @Test
    public void mobileIdCardShowsTheAccountsNumber() throws Exception {
        rewardsAccount();
        for (String a : new String[]{"tap Mobile ID", "wait 1"}) device.act(a);
        assertEquals(MobileIdActivity.class, device.top().getClass());
        // The number shown comes from the seeded account's mobile ID.
        assertTrue(device.texts().contains("[humanReadableBarcode] 800700123456"));
    }
}
