/*
 * Checks that AndroidMobileAppTracker builds one MobileAppTracker per session on the activity
 * StartHarness launched, with the given advertiser id and key. It tracks "install" or "update" by
 * the flag passed to onStartSession, and records later actions on the current tracker as
 * "action:<name>".
 */
package com.garsanex.android.xgen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import com.mobileapptracker.MobileAppTracker;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidMobileAppTrackerTest {
    @Test
    public void sessionTracksInstallOrUpdateForTheStartedActivityAndActionsAfterIt() {
        StartHarness h = StartHarness.start();
        AndroidMobileAppTracker.onStartSession("adv-1", "key-1", true);
        MobileAppTracker first = AndroidMobileAppTracker.mMobileAppTracker;
        AndroidMobileAppTracker.trackAction("level_5");
        assertSame(h.activity, first.context);
        assertEquals("adv-1", first.advertiserId);
        assertEquals("key-1", first.key);
        assertEquals(List.of("install", "action:level_5"), first.tracked);

        // A second session with the flag false must replace the tracker rather than reuse it, so
        // the new list holds only "update" and none of the first session's entries.
        AndroidMobileAppTracker.onStartSession("adv-1", "key-1", false);
        assertNotSame(first, AndroidMobileAppTracker.mMobileAppTracker);
        assertEquals(List.of("update"), AndroidMobileAppTracker.mMobileAppTracker.tracked);
        h.stop();
    }
}
