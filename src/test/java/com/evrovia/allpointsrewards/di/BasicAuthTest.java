package com.evrovia.allpointsrewards.di;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// The header that the notification-settings calls send.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BasicAuthTest {
    @Test
    public void trimsAndEncodesNullAsEmpty() {
        assertEquals("Basic dXNlcjpwYXNz", BasicAuthKt.buildAuthHeader(" user ", "pass"));
        assertEquals("Basic dXNlcjo=", BasicAuthKt.buildAuthHeader("user", null));
    }
}
