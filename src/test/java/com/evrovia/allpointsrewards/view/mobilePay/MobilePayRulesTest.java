/*
 * Checks two mobile pay rules directly: pump number validation through allValid on a single
 * Quantity card, and DefaultRadiusResolver's conversion between miles and metres.
 */
package com.evrovia.allpointsrewards.view.mobilePay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evrovia.allpointsrewards.core.config2.DefaultRadiusResolver;
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pay.PayCard;
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pay.PayValidationKt;
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pay.Quantity;
import java.util.List;
import org.junit.Test;

public class MobilePayRulesTest {
    private static boolean pumpValid(Integer pump) {
        // Wrapping one Quantity in a list lets allValid decide for that pump number alone.
        return PayValidationKt.allValid(List.<PayCard>of(new Quantity(pump)));
    }

    @Test
    public void pumpNumberMustBeFrom1To64() {
        assertTrue(pumpValid(1) && pumpValid(64));
        assertFalse(pumpValid(0) || pumpValid(65) || pumpValid(null));
    }

    @Test
    public void storeRadiusIsConfiguredMilesInMetresWithAccuracyAddedInMiles() {
        // 0.5 mile is 804.672 m at 1609.344 m per mile; 0 resolves to 402.336 m, a quarter mile,
        // so zero is not taken as a zero radius.
        assertEquals(804.672f, DefaultRadiusResolver.INSTANCE.resolve(0.5f), 0.01f);
        assertEquals(402.336f, DefaultRadiusResolver.INSTANCE.resolve(0f), 0.01f);
        // radiusForAccuracy goes the other way: 1609.344 m of accuracy gives 1.0 mile.
        assertEquals(1.0, DefaultRadiusResolver.INSTANCE.radiusForAccuracy(1609.344f), 1e-6);
    }
}
