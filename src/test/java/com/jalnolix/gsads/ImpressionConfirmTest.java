/*
 * Tests that a finished rewarded video leads to an impression confirmation sent to the server.
 * While the server fails, confirmation is retried with doubling delays, and it is held back while
 * the activity is paused or loading is off. Each confirmation reaches stats as OnImpressionConfirm
 * with the impression id, the first custom value and a state.
 */
package com.jalnolix.gsads;

import static com.garsanex.android.xgen.StartHarness.idleFor;
import static com.garsanex.android.xgen.StartHarness.idleUntil;
import static com.jalnolix.gsads.RewardedVideoTest.log;
import static com.jalnolix.gsads.RewardedVideoTest.prepare;
import static com.jalnolix.gsads.RewardedVideoTest.show;
import static com.jalnolix.gsads.interstitial.AdsTestKit.ads;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garsanex.android.xgen.StartHarness;
import com.jalnolix.gsads.interstitial.AdsTestKit;
import com.jalnolix.gsads.rewarded.AdsDisplayer;
import com.jalnolix.gsservices.GSServices;
import com.jalnolix.gsservices.settings.AdsSettings;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Impression confirmation (issue 3, job 3). */
@RunWith(RobolectricTestRunner.class)
public class ImpressionConfirmTest {
    StartHarness h;

    @After
    public void tearDown() {
        // Restores the static timeout the test lowers, since static values outlive the test.
        AdsSettings.CONFIRM_TIMEOUT = 10;
        if (h != null) h.stop();
    }

    @Test
    public void finishedVideoIsConfirmedWithRetriesThatPauseWithTheApp() {
        // With 1 the retries go 1 s, 2 s, 4 s, which the timing checks below rely on.
        AdsSettings.CONFIRM_TIMEOUT = 1; // the confirmer's first delay, before the server's settings
        h = StartHarness.start();
        List<String> states = new CopyOnWriteArrayList<>();
        new AdsTestKit.StatsLog() {
            @Override public void OnImpressionConfirm(String u, int c, String id, String c0, String c1, String c2, int state) { states.add(id + " " + c0 + " " + state); }
        };
        h.server.confirmFails = true;
        show(h, "s", prepare(null, log()));

        // Each error doubles the wait: the second try comes 2 s after the first.
        idleUntil(() -> h.server.confirmRequests.get() == 1, 5000);
        long first = System.currentTimeMillis();
        idleUntil(() -> h.server.confirmRequests.get() == 2, 5000);
        // 1800 rather than 2000 leaves room for the 10 ms polling rounds on both waits.
        assertTrue(System.currentTimeMillis() - first >= 1800);

        // Paused, the next try (due 4 s later) waits for the resume.
        h.controller.pause();
        h.server.confirmFails = false;
        // Idling 5 s covers the 4 s retry, so the count staying at 2 shows the pause held it back.
        idleFor(5000);
        assertEquals(2, h.server.confirmRequests.get());
        h.controller.resume();
        idleUntil(() -> states.size() == 2, 5000);
        String id = h.server.confirmedImpressions.get(0);
        // Two events for the confirmed id, states 0 then 1, each with "c0" from the custom values
        // that show() passes.
        assertEquals(Arrays.asList(id + " c0 0", id + " c0 1"), states);

        // With loading off, a new impression waits until loading is on again.
        AdsDisplayer d = prepare(null, log());
        GSServices.GetInstance().SetLoadingEnabled(false);
        show(h, "s", d);
        idleFor(1000);
        // The third event comes even with loading off; the fourth waits until loading is back on,
        // and the server then holds two confirmed impressions.
        assertEquals(3, states.size());
        GSServices.GetInstance().SetLoadingEnabled(true);
        idleUntil(() -> states.size() == 4, 5000);
        assertEquals(2, h.server.confirmedImpressions.size());
    }
}
