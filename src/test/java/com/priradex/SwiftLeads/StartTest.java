/*
 * Robolectric test of the launch path: starting SplashActivity must start QRLeadsActivity, and
 * opening that main screen with the started Intent must then start QRLeadsSetup for a result.
 */
package com.priradex.SwiftLeads;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensMainScreenWhichAsksForSetup() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(QRLeadsActivity.class.getName(), next.getComponent().getClassName());

        QRLeadsActivity main = AppDriver.openMain(next);
        // Only screens started with startActivityForResult show up here, so the main screen must
        // ask for setup that way and not with a plain startActivity.
        assertEquals(QRLeadsSetup.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
