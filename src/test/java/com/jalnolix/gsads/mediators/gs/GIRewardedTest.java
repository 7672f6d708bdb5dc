/*
 * Tests the GI rewarded path end to end. It covers the cache download of the video and end-card
 * files, the auction won by GI with the show through the in-house activity, and a URL bid shown as
 * a page. It also covers the rules that filter and price bids, and the video cache's reuse and
 * asset-id checks. Shows are completed by answer(), which takes the activity started for a result
 * and feeds it a result code and optional reward extras. Several tests change static AdsSettings
 * values, and tearDown puts them back so later tests start from the same settings.
 */
package com.jalnolix.gsads.mediators.gs;

import static com.garsanex.android.xgen.StartHarness.idleUntil;
import static com.jalnolix.gsads.interstitial.AdsTestKit.ads;
import static com.jalnolix.gsads.interstitial.AdsTestKit.integration;
import static com.jalnolix.gsads.interstitial.AdsTestKit.rec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.garsanex.android.xgen.StartHarness;
import com.jalnolix.gsads.interstitial.AdsTestKit;
import com.jalnolix.gsads.rewarded.AdsDisplayListener;
import com.jalnolix.gsads.rewarded.AdsDisplayer;
import com.jalnolix.gsads.rewarded.AdsRequestListener;
import com.jalnolix.gsservices.GSServices;
import com.jalnolix.gsservices.settings.AdsSettings;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** GI rewarded video through the start (issue 4, jobs 1 and 2) and the bid and cache rules. */
@RunWith(RobolectricTestRunner.class)
public class GIRewardedTest {
    StartHarness h;

    @After
    public void tearDown() {
        // These statics outlive a test; restoring them stops a failed assertion from leaking a
        // changed limit or callback mode into the next test.
        AdsSettings.USE_SERVER_CALLBACK = true;
        AdsSettings.GS_TOTAL_MAX_SHOW = 100;
        if (h != null) h.stop();
    }

    /** The method names of a rec() log, without the arguments. */
    static String names(List<Object> log) {
        StringBuilder b = new StringBuilder();
        // Keeps only the first word of each entry, e.g. "OnInterstitialFailed Native" becomes
        // "OnInterstitialFailed", and joins the words with spaces.
        for (Object e : log) b.append(e.toString().split(" ")[0]).append(' ');
        return b.toString().trim();
    }

    /** Takes the activity the code started for a result, checks its target and code, and answers it. */
    static Intent answer(Activity from, int code, int result, Intent data) {
        // Takes the next activity started for a result; each show must have started the in-house
        // activity with the expected request code.
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(GSInhouseActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(code, started.requestCode);
        // Delivering the result triggers the listener calls that follow a start; the intent is
        // returned so tests can check its extras.
        shadowOf(from).receiveResult(started.intent, result, data);
        return started.intent;
    }

    static Intent reward(int reward, int clicked) {
        // The extras are read as give_reward and give_clicked; with RESULT_OK, reward(1, 1) leads
        // to a finished stats line with success and clicked both true.
        return new Intent().putExtra("give_reward", reward).putExtra("give_clicked", clicked);
    }

    /** PrepareVideo with GI forced to win, then ShowVideo; returns the request and display logs. */
    AdsDisplayer prepareGI(List<Object> request) {
        ads().SetWinner("GI");
        ads().PrepareVideo(rec(AdsRequestListener.class, request), "gi_slot");
        idleUntil(() -> !request.isEmpty(), 20000);
        assertTrue(request.toString(), request.get(0) instanceof AdsDisplayer);
        // Besides the listener receiving a displayer, the game slot must report a prepared video.
        assertTrue(ads().IsRewardedVideoPreparedForGameSlotName("gi_slot"));
        return (AdsDisplayer) request.get(0);
    }

    @Test
    public void giVideoPreparesWinsAndShowsThroughTheStart() throws Exception {
        h = StartHarness.start();
        idleUntil(() -> integration(GSIntegration.class).getCache().isReady(), 15000);
        File dir = h.activity.getCacheDir();
        // Start-up has already cached the video, unpacked the end card into gi_final_1 with
        // index.html and meta.json, and written two index files that name them.
        assertEquals("GI video placeholder\n", new String(Files.readAllBytes(new File(dir, "gi_video_1.mp4").toPath())));
        assertTrue(new File(dir, "gi_final_1/index.html").exists() && new File(dir, "gi_final_1/meta.json").exists());
        assertTrue(new String(Files.readAllBytes(new File(dir, "gsadscache.txt").toPath())).contains("gi_video_1.mp4"));
        assertTrue(new String(Files.readAllBytes(new File(dir, "gsadscache_data1.txt").toPath())).contains("gi_final_1"));

        AdsTestKit.StatsLog stats = new AdsTestKit.StatsLog();
        List<Object> request = new CopyOnWriteArrayList<>(), shown = new CopyOnWriteArrayList<>();
        AdsDisplayer displayer = prepareGI(request);
        assertTrue(displayer instanceof CachedVideoDisplayer);
        assertEquals("GI", displayer.GetBidder().getName());
        ads().ShowVideo("gi_slot", h.activity, displayer, rec(AdsDisplayListener.class, shown), Arrays.asList("c0"));
        Intent sent = answer(h.activity, AdsSettings.GS_REQUEST_CODE, Activity.RESULT_OK, reward(1, 1));

        assertEquals(0, sent.getIntExtra("gs_ad_mode", -1));
        assertEquals(new File(dir, "gi_video_1.mp4").getAbsolutePath(), sent.getStringExtra("gs_video_url"));
        // The end card is sent as a file URL to its index.html, while the video and meta are plain
        // absolute paths.
        assertEquals("file://" + new File(dir, "gi_final_1/index.html").getAbsolutePath(), sent.getStringExtra("gs_final_url"));
        assertEquals(new File(dir, "gi_final_1/meta.json").getAbsolutePath(), sent.getStringExtra("gs_meta_url"));
        assertEquals("gi_video_1", sent.getStringExtra("gs_ad_id"));
        assertEquals("bbdeluxe", sent.getStringExtra("gs_app_id"));
        assertEquals("OnVideoStarted OnVideoFinished", names(shown));
        assertTrue(stats.lines.contains("finished gi_slot,bbdeluxe,GI,true,true"));
        // The show count is kept under the request id gi_req_1, not under the ad id gi_video_1.
        assertEquals(1, integration(GSIntegration.class).getShowCount("gi_req_1"));
        // Showing uses up the video prepared for the slot.
        assertFalse(ads().IsRewardedVideoPreparedForGameSlotName("gi_slot"));
        // The cache resets and prepares again, asking the server for the video anew.
        idleUntil(() -> h.server.giVideoRequests.get() == 2 && integration(GSIntegration.class).getCache().isReady(), 15000);
    }

    @Test
    public void urlBidIsShownAsAPageWithNothingDownloaded() {
        h = StartHarness.prepare();
        String page = h.server.baseUrl() + "media/offer.html";
        // The bid body is set between prepare() and launch(), so the very first bid is a URL bid
        // whose req_id is the page itself.
        h.server.giBidBody = "{\"id\":\"gi-imp-2\",\"bids\":[{\"ecpm\":2,\"w\":1,\"req_id\":\"" + page
                + "\",\"package\":\"p.none\",\"installed\":0,\"daily\":5}]}";
        h.launch();
        idleUntil(() -> GSServices.GetInstance().IsInited() && integration(GSIntegration.class).getCache().isReady(), 15000);
        // A URL bid leaves nothing playable in the cache.
        assertFalse(integration(GSIntegration.class).getCache().isPlayable());

        List<Object> request = new CopyOnWriteArrayList<>(), shown = new CopyOnWriteArrayList<>();
        AdsDisplayer displayer = prepareGI(request);
        assertTrue(displayer instanceof UrlAdDisplayer);
        ads().ShowVideo("gi_slot", h.activity, displayer, rec(AdsDisplayListener.class, shown), Arrays.asList("c0"));
        // RESULT_CANCELED ends the page show as OnVideoCancelled.
        Intent sent = answer(h.activity, AdsSettings.GS_REQUEST_CODE, Activity.RESULT_CANCELED, null);
        assertEquals(2, sent.getIntExtra("gs_ad_mode", -1));
        assertEquals(page, sent.getStringExtra("gs_final_url"));
        assertNull(sent.getStringExtra("gs_video_url"));
        assertEquals("OnVideoStarted OnVideoCancelled", names(shown));
        // No video was ever requested, since the URL bid needs no download.
        assertEquals(0, h.server.giVideoRequests.get());
    }

    /** Runs one GI bid request and returns "cents reqId impId promoId" or "failed: reason". */
    static String bid() {
        List<String> out = new CopyOnWriteArrayList<>();
        integration(GSIntegration.class).getCache().getBidLoader().requestBid(new BidCallback() {
            @Override public void onBid(int c, String r, String i, String p) { out.add(c + " " + r + " " + i + " " + p); }
            @Override public void onBidFailed(String theReason) { out.add("failed: " + theReason); }
        });
        idleUntil(() -> !out.isEmpty(), 10000);
        // Trimmed so that a bid with an empty promo id loses its trailing space; for example, ecpm
        // 1.239, req winner, imp id x and no promo read "123 winner x".
        return out.get(0).trim();
    }

    @Test
    public void bidRulesCapsPackagesWeightsTotalAndCachedShortcut() {
        h = StartHarness.start();
        GSIntegration gi = integration(GSIntegration.class);
        // With the shows recorded below, capped and p_daily reach their daily limit of 1 and
        // p_total its total of 1, and weight0 has weight 0. The package bids that lose are
        // needs_pkg (installed 1, package p.none) and has_pkg (installed 0, with the package the
        // winner names with installed 1).
        h.server.giBidBody = "{\"id\":\"x\",\"bids\":["
                + "{\"ecpm\":9,\"w\":1,\"req_id\":\"capped\",\"package\":\"p.none\",\"installed\":0,\"daily\":1},"
                + "{\"ecpm\":9,\"w\":1,\"req_id\":\"needs_pkg\",\"package\":\"p.none\",\"installed\":1,\"daily\":5},"
                + "{\"ecpm\":9,\"w\":1,\"req_id\":\"has_pkg\",\"package\":\"com.elravo.bbdeluxe\",\"installed\":0,\"daily\":5},"
                + "{\"promo\":\"p_total\",\"ecpm\":9,\"w\":1,\"daily\":5,\"total\":1,\"req_id\":\"r1\"},"
                + "{\"promo\":\"p_daily\",\"ecpm\":9,\"w\":1,\"daily\":1,\"total\":5,\"req_id\":\"r2\"},"
                + "{\"ecpm\":9,\"w\":0,\"req_id\":\"weight0\",\"package\":\"p.none\",\"installed\":0,\"daily\":5},"
                + "{\"ecpm\":1.239,\"w\":1,\"req_id\":\"winner\",\"package\":\"com.elravo.bbdeluxe\",\"installed\":1,\"daily\":5}]}";
        gi.recordShow("capped");
        gi.recordShow("p_total");
        gi.recordShow("p_daily");
        // The ecpm of 1.239 becomes 123 cents, cut rather than rounded; the body's id x is the
        // impression id, and the promo id is empty.
        assertEquals("123 winner x", bid());

        // Shows of all non-promo bids, capped ones included, count towards GS_TOTAL_MAX_SHOW.
        AdsSettings.GS_TOTAL_MAX_SHOW = 2;
        // Non-promo shows now total 2, capped once and winner once, which reaches the limit of 2.
        gi.recordShow("winner");
        assertEquals("failed: No bid found", bid());
        AdsSettings.GS_TOTAL_MAX_SHOW = 100;

        h.server.giBidBody = "{\"bids\":[{\"promo\":\"p\",\"ecpm\":1,\"w\":1,\"daily\":5,\"total\":5,\"req_id\":\"promo_req\"}]}";
        // A promo bid with ecpm 1 gives 100 cents and promo id p; the impression id is empty
        // because the body has no id, hence the two spaces.
        assertEquals("100 promo_req  p", bid());
        h.server.giBidBody = "{}";
        // An empty body has no bids, so the request fails.
        assertTrue(bid().startsWith("failed: "));

        // Without wins and server callbacks, today's last pick answers at once without the server.
        AdsSettings.USE_SERVER_CALLBACK = false;
        // The server's request count must not change: the answer is the promo_req pick made
        // earlier, since the {} request failed.
        int asked = h.server.giBidRequests.get();
        assertEquals("100 promo_req  p", bid());
        assertEquals(asked, h.server.giBidRequests.get());
    }

    @Test
    public void videoCacheReusesFreshResponseAndRefusesIdsOutsideTheCacheDir() throws Exception {
        h = StartHarness.start();
        idleUntil(() -> integration(GSIntegration.class).getCache().isReady(), 15000);
        List<String> out = new CopyOnWriteArrayList<>();
        RequestCallbackLog cb = new RequestCallbackLog(out);
        // Even with an unparsable body, the new VideoCache completes without asking the server;
        // the request count stays at the 1 made during start-up.
        h.server.giVideoBody = "not json";
        VideoCache cache = new VideoCache(integration(GSIntegration.class));
        cache.requestVideo(h.activity, "gi_req_1", cb);
        idleUntil(() -> !out.isEmpty(), 10000);
        assertEquals("completed", out.get(0));
        assertEquals(1, h.server.giVideoRequests.get());

        // A cached zip cut short inside its first entry is downloaded again, so the end card is whole.
        File dir = h.activity.getCacheDir(), zip = new File(dir, "gi_final_1.zip");
        // Cuts the zip to its first 50 bytes and removes the unpacked files, so only a fresh
        // download can restore them.
        Files.write(zip.toPath(), Arrays.copyOf(Files.readAllBytes(zip.toPath()), 50));
        new File(dir, "gi_final_1/index.html").delete();
        new File(dir, "gi_final_1/meta.json").delete();
        cache.requestVideo(h.activity, "gi_req_1", cb);
        idleUntil(() -> out.size() == 2, 10000);
        assertEquals("completed", out.get(1));
        assertTrue(new File(dir, "gi_final_1/index.html").exists() && new File(dir, "gi_final_1/meta.json").exists());

        // Clearing the cache forces a real request, so the body set next is actually read.
        cache.resetCache();
        // The video_id climbs out of the cache directory; the request must fail and no file may
        // appear there.
        h.server.giVideoBody = "{\"video\":\"" + h.server.baseUrl() + "media/gi_video.mp4\",\"final\":\"" + h.server.baseUrl()
                + "media/gi_final.zip\",\"video_id\":\"../outside\",\"final_id\":\"gi_final_1\"}";
        cache.requestVideo(h.activity, "gi_req_1", cb);
        idleUntil(() -> out.size() == 3, 10000);
        assertEquals("failed: Invalid asset id", out.get(2));
        assertFalse(new File(h.activity.getCacheDir(), "../outside.mp4").exists());
    }

    /**
     * Turns the two RequestCallback outcomes into the strings "completed" or "failed: reason",
     * appended in the order they arrive.
     */
    static class RequestCallbackLog implements com.jalnolix.gsads.RequestCallback {
        final List<String> out;
        RequestCallbackLog(List<String> theOut) { out = theOut; }
        @Override public void OnRequestCompleted() { out.add("completed"); }
        @Override public void OnRequestFailed(String theReason) { out.add("failed: " + theReason); }
    }
}
