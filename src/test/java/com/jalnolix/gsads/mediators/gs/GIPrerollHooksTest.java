/*
 * Covers the preroll video, from its download into the cache, through its replacement by a new
 * URL, to its showing. It also covers the incentive hooks that answer game events with promo video
 * or webview displayers. Each show starts an activity for a result, which answer() from
 * GIRewardedTest checks and completes; the listener calls that end a show appear after the test
 * answers. event() feeds one AdsEvent through GSServices and reads what the InsentiveListener got,
 * so the hook tests become a sequence of event-in, displayer-out checks against one harness.
 */
package com.jalnolix.gsads.mediators.gs;

import static com.garsanex.android.xgen.StartHarness.idleUntil;
import static com.jalnolix.gsads.interstitial.AdsTestKit.ads;
import static com.jalnolix.gsads.interstitial.AdsTestKit.integration;
import static com.jalnolix.gsads.interstitial.AdsTestKit.rec;
import static com.jalnolix.gsads.mediators.gs.GIRewardedTest.answer;
import static com.jalnolix.gsads.mediators.gs.GIRewardedTest.names;
import static com.jalnolix.gsads.mediators.gs.GIRewardedTest.reward;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.garsanex.android.xgen.StartHarness;
import com.jalnolix.gsads.InsentiveListener;
import com.jalnolix.gsads.PrerollListener;
import com.jalnolix.gsads.PrerollManager;
import com.jalnolix.gsads.interstitial.AdsTestKit;
import com.jalnolix.gsads.rewarded.AdsDisplayListener;
import com.jalnolix.gsads.rewarded.AdsDisplayer;
import com.jalnolix.gsservices.GSServices;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.stats.AdsEvent;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Preroll video and incentive hooks through the start (issue 4, jobs 3 and 4). */
@RunWith(RobolectricTestRunner.class)
public class GIPrerollHooksTest {
    StartHarness h;

    @After
    public void tearDown() {
        if (h != null) h.stop();
    }

    @Test
    public void prerollDownloadsIsKeptReplacedAndShown() throws Exception {
        h = StartHarness.start();
        // Nothing is cached at start; the download is awaited after PrerollEnded.
        assertFalse(ads().IsPrerollAvailable());
        ads().PrerollEnded();
        idleUntil(() -> ads().IsPrerollAvailable(), 10000);
        File first = new File(ads().GetPrerollPath());
        // The first download is stored as preroll.mp4 in the activity's cache directory.
        assertEquals(new File(h.activity.getCacheDir(), "preroll.mp4"), first);
        assertEquals("Preroll video placeholder\n", new String(Files.readAllBytes(first.toPath())));
        // A restart finds it again through gsadscache_preroll.txt, which the download thread writes last.
        idleUntil(() -> new PrerollManager(ads(), h.activity).hasCachedPreroll(), 5000);

        // Given a new URL with a query, after the next PrerollEnded the path ends with that name,
        // query included, and the previous file is gone.
        ads().OnPrerollEnabled(h.server.baseUrl() + "media/preroll.mp4?v=2");
        ads().PrerollEnded();
        idleUntil(() -> ads().GetPrerollPath().endsWith("preroll.mp4?v=2"), 10000);
        assertFalse(first.exists());

        List<String> played = new CopyOnWriteArrayList<>();
        // Kept alive only through the stats registration made in the StatsLog constructor.
        new AdsTestKit.StatsLog() {
            @Override public void OnPrerollPlayed(String u, int c, String name) { played.add(name); }
        };
        List<Object> log = new CopyOnWriteArrayList<>();
        PrerollListener listener = rec(PrerollListener.class, log);
        ads().ShowPreroll(h.activity, listener);
        // PrerollStarted is logged as soon as the activity is started, before any answer.
        assertEquals("PrerollStarted", names(log));
        Intent sent = answer(h.activity, AdsSettings.GS_REQUEST_CODE_PREROLL, Activity.RESULT_OK, null);
        // A preroll show is sent with gs_ad_mode 1 and the cached path as its video URL.
        assertEquals(1, sent.getIntExtra("gs_ad_mode", -1));
        assertEquals(ads().GetPrerollPath(), sent.getStringExtra("gs_video_url"));
        assertEquals("PrerollStarted PrerollEnded", names(log));
        // The played name is the file name, query included.
        assertEquals("[preroll.mp4?v=2]", played.toString());

        ads().ShowPreroll(h.activity, listener);
        // RESULT_FIRST_USER ends the second show as PrerollFailed.
        answer(h.activity, AdsSettings.GS_REQUEST_CODE_PREROLL, Activity.RESULT_FIRST_USER, null);
        assertEquals("PrerollStarted PrerollEnded PrerollStarted PrerollFailed", names(log));
    }

    /** Sends a game event and returns the displayer the hook handed on, or null. */
    static AdsDisplayer event(List<Object> log, AdsEvent theEvent) {
        // The log is cleared first so that any entry afterwards came from this event; the hook
        // must answer during RecordEvent, because the log is read right after it returns.
        log.clear();
        GSServices.GetInstance().RecordEvent(theEvent);
        return log.isEmpty() ? null : (AdsDisplayer) log.get(0);
    }

    static AdsEvent levelEnd(String result, int level, int stars) {
        // Builds an event with the result, level and stars attributes that the hook rules below
        // are tested against.
        return new AdsEvent("level_end").With("result", result).With("level", level).With("stars", stars);
    }

    @Test
    public void hooksHandOnPromoVideoAndWebviewAdsThatShowThroughTheStart() {
        h = StartHarness.start();
        // The hooks need the GI cache to be ready, so each hook test waits up to 15000 ms for it.
        idleUntil(() -> integration(GSIntegration.class).getCache().isReady(), 15000);
        List<Object> log = new CopyOnWriteArrayList<>(), shown = new CopyOnWriteArrayList<>();
        ads().SetInsentiveListener(rec(InsentiveListener.class, log));

        AdsDisplayer promo = event(log, levelEnd("win", 6, 0));
        assertTrue(promo instanceof PromoVideoDisplayer);
        assertEquals("promo1", promo.GetAdID());
        // The show count of promo1 is already 1 after the hand-on, before any show.
        assertEquals(1, integration(GSIntegration.class).getShowCount("promo1"));
        ads().ShowInsentive(h.activity, promo, rec(AdsDisplayListener.class, shown));
        Intent sent = answer(h.activity, AdsSettings.GS_REQUEST_CODE, Activity.RESULT_OK, reward(1, 0));
        // A promo video goes out with gs_ad_mode 0 and the cached GI video file.
        assertEquals(0, sent.getIntExtra("gs_ad_mode", -1));
        assertEquals(new File(h.activity.getCacheDir(), "gi_video_1.mp4").getAbsolutePath(), sent.getStringExtra("gs_video_url"));
        assertEquals("OnVideoStarted OnVideoFinished", names(shown));

        AdsDisplayer page = event(log, new AdsEvent("shop_open"));
        assertTrue(page instanceof UrlAdDisplayer);
        shown.clear();
        ads().ShowInsentive(h.activity, page, rec(AdsDisplayListener.class, shown));
        sent = answer(h.activity, AdsSettings.GS_REQUEST_CODE, Activity.RESULT_FIRST_USER, null);
        // A webview ad uses gs_ad_mode 2 with the page as gs_final_url; RESULT_FIRST_USER makes
        // the display fail.
        assertEquals(2, sent.getIntExtra("gs_ad_mode", -1));
        assertEquals(h.server.baseUrl() + "media/offer.html", sent.getStringExtra("gs_final_url"));
        assertEquals("OnVideoStarted OnVideoFailed", names(shown));
    }

    @Test
    public void hookRulesMatchLimitsAndReadiness() {
        h = StartHarness.start();
        idleUntil(() -> integration(GSIntegration.class).getCache().isReady(), 15000);
        List<Object> log = new CopyOnWriteArrayList<>();
        ads().SetInsentiveListener(rec(InsentiveListener.class, log));

        // Only the last of these four events hands anything on. A loss at level 6, a win at level
        // 5 and a loss at level 1 with 4 stars give null, while a loss at level 1 with 3 stars
        // gives a webview ad.
        assertEquals(null, event(log, levelEnd("lose", 6, 0)));
        assertEquals(null, event(log, levelEnd("win", 5, 0)));
        assertEquals(null, event(log, levelEnd("lose", 1, 4)));
        assertTrue(event(log, levelEnd("lose", 1, 3)) instanceof UrlAdDisplayer);

        // Without a ready GI video rewarded hooks are skipped; webview hooks still fire.
        integration(GSIntegration.class).setTestMode(false);
        integration(GSIntegration.class).getCache().reset();
        assertEquals(null, event(log, levelEnd("win", 6, 0)));
        assertTrue(event(log, new AdsEvent("shop_open")) instanceof UrlAdDisplayer);

        // promo1 allows 3 a day: it fires at 2 shows and stops once the 3rd is recorded.
        integration(GSIntegration.class).setTestMode(true);
        // Turning test mode back on makes the cache ready again within 15000 ms.
        idleUntil(() -> integration(GSIntegration.class).getCache().isReady(), 15000);
        // The not-ready check above handed nothing on, so these two recorded shows bring promo1 to
        // 2.
        integration(GSIntegration.class).recordShow("promo1");
        integration(GSIntegration.class).recordShow("promo1");
        assertTrue(event(log, levelEnd("win", 6, 0)) instanceof PromoVideoDisplayer);
        // The same event straight after gives nothing, because the hand-on just above counted as
        // the 3rd show.
        assertEquals(null, event(log, levelEnd("win", 6, 0)));
    }
}
