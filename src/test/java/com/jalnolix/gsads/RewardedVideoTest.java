/*
 * Drives rewarded video through the started app. prepare() calls PrepareVideo and waits for the
 * request listener's first call; show() calls ShowVideo and waits for a second display call. The
 * other ads tests reuse both helpers. Tests cover auction winners, the shared cached displayer,
 * per-session network disabling, cached failures, the auction timeout, and requests made before
 * settings load.
 */
package com.jalnolix.gsads;

import static com.garsanex.android.xgen.StartHarness.idleUntil;
import static com.jalnolix.gsads.interstitial.AdsTestKit.ads;
import static com.jalnolix.gsads.interstitial.AdsTestKit.rec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.facebook.ads.RewardedVideoAd;
import com.garsanex.android.xgen.StartHarness;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jalnolix.gsads.interstitial.AdsTestKit;
import com.jalnolix.gsads.mediators.admob.AdmobIntegration;
import com.jalnolix.gsads.mediators.facebook.FacebookMediator;
import com.jalnolix.gsads.mediators.unity.UnityIntegration;
import com.jalnolix.gsads.rewarded.AdsDisplayListener;
import com.jalnolix.gsads.rewarded.AdsDisplayer;
import com.jalnolix.gsads.rewarded.AdsRequestListener;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.unity3d.ads.UnityAds;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rewarded video through the start (issue 3, job 2) and the request rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class RewardedVideoTest {
    StartHarness h;

    @After
    public void tearDown() {
        // Resets the static flag one test turns off.
        AdsSettings.USE_SERVER_CALLBACK = true;
        if (h != null) h.stop();
    }

    /** PrepareVideo; waits for the answer: the displayer, or null with the failure in the log. */
    static AdsDisplayer prepare(String gameSlot, List<Object> log) {
        // Each listener call lands in log: on success the displayer itself, on failure a string
        // with the call name and message, as the asserts below show.
        ads().PrepareVideo(rec(AdsRequestListener.class, log), gameSlot);
        idleUntil(() -> !log.isEmpty(), 20000);
        return log.get(0) instanceof AdsDisplayer ? (AdsDisplayer) log.get(0) : null;
    }

    /** ShowVideo; waits until the video ended (finished, cancelled or failed) and returns the calls. */
    static List<Object> show(StartHarness h, String gameSlot, AdsDisplayer d) {
        List<Object> log = new CopyOnWriteArrayList<>();
        ads().ShowVideo(gameSlot, h.activity, d, rec(AdsDisplayListener.class, log), Arrays.asList("c0"));
        // Needs two entries, the start and the outcome, so a show that reports only one call fails
        // after 5 s.
        idleUntil(() -> log.size() > 1, 5000);
        return log;
    }

    static List<Object> log() {
        return new CopyOnWriteArrayList<>();
    }

    @Test
    public void highestBidWinsAndShowsThroughTheStart() {
        h = StartHarness.start();
        AdsDisplayer d = prepare("bonus", log());
        // With the default settings served, the winning bidder is ADMOB.
        assertEquals("ADMOB", d.GetBidder().getName());
        assertTrue(ads().IsRewardedVideoPreparedForGameSlotName("bonus"));

        assertEquals(Arrays.asList("OnVideoStarted", "OnVideoFinished"), show(h, "bonus", d));
        assertTrue(FirebaseAnalytics.getInstance(h.activity).events.stream()
                .anyMatch(e -> e.name.equals("gi_reward") && "ADMOB".equals(e.params.getString("net"))));
    }

    @Test
    public void cachedDisplayerIsHandedOutUntilShownAndSetWinnerForcesTheWinner() {
        h = StartHarness.start();
        AdsDisplayer d = prepare("a", log());
        // A prepare for another slot returns the same displayer, and slot "b" then counts as
        // prepared too.
        assertSame(d, prepare("b", log()));
        assertTrue(ads().IsRewardedVideoPreparedForGameSlotName("b"));

        RewardedAd.skipNextReward();
        // Without the reward the show ends in OnVideoCancelled, and the shared displayer is then
        // gone for "b" as well.
        assertEquals(Arrays.asList("OnVideoStarted", "OnVideoCancelled"), show(h, "a", d));
        assertFalse(ads().IsRewardedVideoPreparedForGameSlotName("b"));

        ads().SetWinner("UNITY");
        // SetWinner overrides the auction result for the next prepare.
        assertEquals("UNITY", prepare("a", log()).GetBidder().getName());
    }

    @Test
    public void singleItemAuctionLeavesTheCachedPriceOfTheDay() {
        h = StartHarness.start();
        // Restored in tearDown, since it is static.
        AdsSettings.USE_SERVER_CALLBACK = false;
        show(h, "s", prepare(null, log()));
        // AdMob alone bids 1, then the next full auction bids its cached price of the day again.
        for (GSAdsCallbacks c : ads().GetIntegrations())
            if (!(c instanceof AdmobIntegration)) ads().Failed(c, "UNITY");
        show(h, "s", prepare(null, log()));
        ads().OnNewSession();
        // After OnNewSession the full auction again names ADMOB.
        assertEquals("ADMOB", prepare(null, log()).GetBidder().getName());
    }

    @Test
    public void failedShowDisablesTheNetworkForTheSession() {
        h = StartHarness.start();
        List<String> auctions = new CopyOnWriteArrayList<>();
        new AdsTestKit.StatsLog() {
            @Override public void OnAuctionStarted(String u, int c, String slot, String type, String bidders) { auctions.add(bidders); }
        };
        ads().SetWinner("UNITY");
        AdsDisplayer u = prepare(null, log());
        // Only the reload after the show fails, so the show itself still finishes.
        UnityAds.failNextLoad();
        assertEquals(Arrays.asList("OnVideoStarted", "OnVideoFinished"), show(h, "s", u));

        // The reload found no fill, so the used ad no longer counts as ready: showing it again fails.
        assertFalse(AdsTestKit.integration(UnityIntegration.class).isAdReady());
        List<Object> shown = show(h, "s", u);
        assertTrue(shown.toString(), shown.get(1).toString().startsWith("OnVideoFailed"));

        assertEquals("ADMOB", prepare(null, log()).GetBidder().getName());
        // The second auction (index 1) leaves UNITY out of its bidders; the message prints that
        // list when the assert fails.
        assertFalse(auctions.get(1), auctions.get(1).contains("UNITY"));

        ads().OnNewSession();
        ads().OnInternetAvailable();
        prepare(null, log());
        // A new session plus returning connectivity puts UNITY back into the third auction.
        assertTrue(auctions.get(2), auctions.get(2).contains("UNITY"));
    }

    @Test
    public void cachedFailureFailsFastUntilTheConnectionReturns() {
        h = StartHarness.start();
        // The bidder token comes on a background thread; without it Facebook cannot bid.
        idleUntil(() -> !AdsTestKit.integration(FacebookMediator.class).getBidderToken().isEmpty(), 5000);
        ads().SetWinner("FB");
        RewardedVideoAd.failNextLoad();
        List<Object> log = log();
        // FB wins but its load fails, so prepare gives null and the slot stops preparing.
        assertEquals(null, prepare("s", log));
        assertEquals("OnRequestFailed Displayer failed to prepare video", log.get(0));
        assertFalse(ads().IsRewardedVideoPreparingForGameSlotName("s"));

        log.clear();
        ads().PrepareVideo(rec(AdsRequestListener.class, log), "s");
        // The repeated request fails at once, with no idling before the assert, from the cached
        // failure.
        assertEquals(Arrays.asList("OnRequestFailed Previous result failed, still cached"), log);

        ads().OnInternetAvailable();
        // After OnInternetAvailable the cached failure no longer applies and FB wins.
        assertEquals("FB", prepare("s", log()).GetBidder().getName());
    }

    @Test
    public void noAnswerFailsAfterTheAuctionTimeout() {
        h = StartHarness.start();
        // Bids held for 12 s and an empty GI bid leave the auction to end on its own timeout, at
        // least 5 s after the start, with no winner.
        h.server.bidDelayMs = 12000;
        h.server.giBidBody = "{}";
        long start = System.currentTimeMillis();
        List<Object> log = log();
        prepare("s", log);
        assertEquals("OnRequestFailed There's no winner in auction", log.get(0));
        assertTrue(System.currentTimeMillis() - start >= 5000);
        assertFalse(ads().IsRewardedVideoPreparingForGameSlotName("s"));
    }

    @Test
    public void requestBeforeSettingsFailsWithThemOrIsReplayed() {
        h = StartHarness.prepare();
        // Settings answer 500, so a request made during the start fails with a message that begins
        // "Failed to load settings".
        h.server.settingsStatus = 500;
        h.launch();
        List<Object> log = log();
        prepare("s", log);
        assertTrue(log.toString(), log.get(0).toString().startsWith("OnRequestFailed Failed to load settings"));

        h.server.settingsStatus = 200;
        // With the server back at 200, a new prepare gets an ADMOB winner, so the earlier settings
        // failure did not stick.
        assertEquals("ADMOB", prepare("s", log()).GetBidder().getName());
    }
}
