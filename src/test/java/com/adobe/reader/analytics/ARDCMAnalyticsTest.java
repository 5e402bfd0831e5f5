/*
 * Checks that opting out of analytics stops tracking and survives a restart. tracked() reads
 * tracked actions back from Robolectric's log for the ADBMobile tag, so it gives every action
 * logged so far, in order. The test opts out on the shared instance and checks the library's
 * privacy status. It then forces that status back to opt-in and initialises a new ARDCMAnalytics,
 * which must restore opt-out from the stored choice.
 */
package com.adobe.reader.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.adobe.mobile.Config;
import com.adobe.mobile.MobilePrivacyStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ARDCMAnalyticsTest
{
    private static List<String> tracked()
    {
        // ShadowLog keeps every entry of the test, and messages from the tag that do not start
        // with "action " are dropped, so the counts below are counts of action entries only.
        return ShadowLog.getLogsForTag("ADBMobile").stream().map(item -> item.msg)
                .filter(msg -> msg.startsWith("action ")).collect(Collectors.toList());
    }

    @Test
    public void optOutIsKeptAcrossRestartsAndStopsTracking()
    {
        ARDCMAnalytics analytics = ARDCMAnalytics.getInstance();
        assertTrue(analytics.getUserOptInStatus());
        analytics.trackAction("Opened", "Launcher", null);
        // The entry names the state, then the action after a colon, and its data follows the
        // brace, including the product version checked next.
        assertTrue(tracked().get(0).startsWith("action Launcher:Opened {"));
        assertTrue(tracked().get(0).contains("adb.client.attribute.productversion=17.3.1.176958"));

        analytics.setUserOptInStatus(false);
        // Opting out logs its own "User Opt-Out" action as the second entry, before tracking
        // stops.
        assertTrue(tracked().get(1).startsWith("action User Opt-Out"));
        // Advances the main looper by five seconds so that work posted by the opt-out has run
        // before the library's status is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT, Config.getPrivacyStatus());
        analytics.trackAction("Hidden", "Launcher", null);
        // Still two entries: the "Hidden" action was not logged.
        assertEquals(2, tracked().size());

        // a restart of the app: a new instance reads the stored choice
        Config.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN);
        // Built with the constructor, not getInstance, so this check does not reuse the shared
        // instance.
        ARDCMAnalytics restarted = new ARDCMAnalytics();
        restarted.initialize(RuntimeEnvironment.getApplication());
        assertFalse(restarted.getUserOptInStatus());
        // initialize wrote the stored opt-out back to the library, replacing the opt-in forced
        // just above.
        assertEquals(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT, Config.getPrivacyStatus());
        restarted.trackAction("Hidden", "Launcher", null);
        // Still two: the restarted instance also drops actions while opted out.
        assertEquals(2, tracked().size());

        restarted.setUserOptInStatus(true);
        // Opting in logs an entry of its own, the third one.
        assertTrue(tracked().get(2).startsWith("action User Opt-In"));
    }
}
