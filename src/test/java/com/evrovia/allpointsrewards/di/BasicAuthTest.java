/*
 * Checks the Basic authorization header built for the notification-settings calls.
 */
package com.evrovia.allpointsrewards.di;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The header that the notification-settings calls send.
@RunWith(RobolectricTestRunner.class)
public class BasicAuthTest {
    @Test
    public void trimsAndEncodesNullAsEmpty() {
        // The spaces around the user name are dropped, and a null password is encoded as an empty
        // one.
        assertEquals("Basic dXNlcjpwYXNz", BasicAuthKt.buildAuthHeader(" user ", "pass"));
        assertEquals("Basic dXNlcjo=", BasicAuthKt.buildAuthHeader("user", null));
    }
}
