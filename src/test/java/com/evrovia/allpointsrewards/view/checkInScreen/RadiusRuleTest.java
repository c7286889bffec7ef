/*
 * Feeds DealClaimability answers to WithinRadiusResponseMapper and reduces each result to either
 * its in-radius flag or "refused: " plus the error message.
 */
package com.evrovia.allpointsrewards.view.checkInScreen;

import static org.junit.Assert.assertEquals;

import com.evrovia.allpointsrewards.model.DealClaimability;
import io.reactivex.observers.TestObserver;
import org.junit.Test;

/** The store-radius answer that check-in and claims rest on: only an explicit in-radius answer without an error passes. */
public class RadiusRuleTest {
    private static String outcome(DealClaimability answer) {
        TestObserver<DealClaimability> t = WithinRadiusResponseMapper.INSTANCE.apply(answer).test();
        // When there is an error, only the first one's message is used. Otherwise the first
        // emitted value's flag is returned.
        return t.errorCount() > 0 ? "refused: " + t.errors().get(0).getMessage() : String.valueOf(t.values().get(0).getIsDeviceWithinStoreRadius());
    }

    @Test
    public void onlyAnErrorFreeInRadiusAnswerPasses() {
        assertEquals("true", outcome(new DealClaimability(null, "", true)));
        assertEquals("refused: Move closer.", outcome(new DealClaimability(null, "Move closer.", false)));
        // A null flag and null message produce an error whose message is empty.
        assertEquals("refused: ", outcome(new DealClaimability(null, null, null)));
        // An error code refuses even when the flag says in radius.
        assertEquals("refused: Try later.", outcome(new DealClaimability("ERR-1", "Try later.", true)));
    }
}
