/*
 * Exercises AdsTimer under Robolectric with the services that StartHarness starts and that ads()
 * reaches. A placement registered against JSON timer settings is checked for how many shows its
 * timing allows, how Shown raises its own and its group's daily counts, how long it must wait
 * before the next show, and whether its targeting rules qualify the current user. A StatsLog
 * subclass records slot prompts so the test can see what ShownSlot reports. Settings are replaced
 * mid-test with SetTimerSettings, so later steps depend on counts left by earlier ones.
 */
package com.jalnolix.gsads.timers;

import static com.jalnolix.gsads.interstitial.AdsTestKit.ads;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garsanex.android.xgen.StartHarness;
import com.jalnolix.gsads.interstitial.AdsTestKit;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Frequency timers (issue 3, job 4). */
@RunWith(RobolectricTestRunner.class)
public class AdsTimerTest {
    /**
     * Set by the test and stopped in tearDown; the null check covers a test that fails before
     * starting it.
     */
    StartHarness h;

    @After
    public void tearDown() {
        if (h != null) h.stop();
    }

    /**
     * Puts placement level in timer group grp. GetTotalAmount is expected to equal the length of
     * the timing array: 2 for [0,60] here, 3 and 1 later. The 60 is what keeps GetTimeToNext above
     * 50 after one show.
     */
    static String timing(String rules) {
        return "{level:{timergroup:grp,rules:" + rules + ",timing:[0,60]},grp:{rules:[],timing:[0,0,0]}}";
    }

    @Test
    public void placementsFollowTheirTimingsRulesAndGroupAndAreSaved() throws Exception {
        h = StartHarness.start();
        // Each entry reads "gameSlot canShow qualify".
        List<String> prompts = new CopyOnWriteArrayList<>();
        new AdsTestKit.StatsLog() {
            @Override public void OnSlotOnScreen(String u, int c, String gameSlot, String slot, String bidder, boolean canShow, boolean qualify, boolean requested) {
                prompts.add(gameSlot + " " + canShow + " " + qualify);
            }
        };
        AdsTimer t = ads().GetTimers();
        // Both rules hold for this user, so level starts out able to show.
        t.SetTimerSettings(new JSONObject(timing("[{p:country,v:US,e:0},{p:days,v:1,e:-1}]")));
        t.RegisterPlacement("level", AdPlacementStrategy.GAMEPLAY_SMALL, null);
        assertTrue(t.CanShow("level"));
        assertEquals(2, t.GetTotalAmount("level"));

        // One show counts once for level and once for its group grp, and the 60 in level's timing
        // then blocks a second show.
        t.Shown("level");
        assertEquals(1, t.GetTodayAmount("level"));
        assertEquals(1, t.GetTodayAmount("grp"));
        assertFalse(t.CanShow("level"));
        assertTrue(t.GetTimeToNext("level") > 50);
        // The prompt reports canShow false because of the wait, but qualify true because the rules
        // still hold.
        ads().ShownSlot("level", null, true);
        assertEquals("level false true", prompts.get(0));

        // OnCheat cuts the remaining wait from over 50 to at most 10.
        t.OnCheat();
        assertTrue(t.GetTimeToNext("level") <= 10);

        // The counts were saved: a new timer reads them back for its registered placements.
        AdsTimer again = new AdsTimer(ads());
        // The test registers and then calls PlacementsRegistered before reading a count; the new
        // timer then reports the one show saved by t.
        again.RegisterPlacement("level", AdPlacementStrategy.GAMEPLAY_SMALL, null);
        again.PlacementsRegistered();
        assertEquals(1, again.GetTodayAmount("level"));

        // Rules against the user (country US, installed today, no purchase).
        t.SetTimerSettings(new JSONObject(timing("[{p:country,v:DE,e:0}]")));
        // The DE country rule fails for a US user, and the days rule with e:1 also fails.
        assertFalse(t.Qualify("level"));
        t.SetTimerSettings(new JSONObject(timing("[{p:days,v:0,e:1}]")));
        assertFalse(t.Qualify("level"));
        t.SetTimerSettings(new JSONObject(timing("[{p:iap,v:0,e:0},{p:days,v:0,e:0}]")));
        // An iap rule and a days rule, both with value 0 and e:0, pass together; the unknown
        // parameter below never qualifies.
        assertTrue(t.Qualify("level"));
        t.SetTimerSettings(new JSONObject(timing("[{p:unknown,v:0,e:0}]")));
        assertFalse(t.Qualify("level"));
        // Level has no rules of its own, but the DE rule on its group grp still stops it from
        // showing.
        t.SetTimerSettings(new JSONObject("{level:{timergroup:grp,rules:[],timing:[0,60]},grp:{rules:[{p:country,v:DE,e:0}],timing:[0]}}"));
        assertFalse(t.CanShow("level"));

        // Timings load without a rules array, and beside a malformed rule, which is skipped.
        t.SetTimerSettings(new JSONObject("{level:{timing:[0,0,0]},grp:{rules:[],timing:[0,0,0]}}"));
        assertEquals(3, t.GetTotalAmount("level"));
        // The rule without v and e is dropped and the DE rule is kept, so one timing entry gives a
        // total of 1 and the placement does not qualify.
        t.SetTimerSettings(new JSONObject("{level:{rules:[{p:country},{p:country,v:DE,e:0}],timing:[0]},grp:{rules:[],timing:[0]}}"));
        assertEquals(1, t.GetTotalAmount("level"));
        assertFalse(t.Qualify("level"));
    }
}
