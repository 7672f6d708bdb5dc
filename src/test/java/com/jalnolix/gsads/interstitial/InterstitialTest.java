/*
 * Drives interstitial requests and shows through the started app under Robolectric, forcing the
 * auction winner per request and reading results from recording listeners and the stats log.
 * prepare() issues a request and waits for the listener's first call, and show() displays a
 * displayer and waits for a given number of calls. Both need the harness h to be running, and
 * tearDown stops it after each test. The second test checks how failed loads, pool names and the
 * default pool's cache shape the answer to the next request.
 */
package com.jalnolix.gsads.interstitial;

import static com.garsanex.android.xgen.StartHarness.idleUntil;
import static com.jalnolix.gsads.interstitial.AdsTestKit.ads;
import static com.jalnolix.gsads.interstitial.AdsTestKit.rec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.garsanex.android.xgen.StartHarness;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.jalnolix.gsads.interstitial.auctions.AdsInterstitialType;
import com.jalnolix.gsads.mediators.admob.AdmobIntegration;
import com.jalnolix.gsads.mediators.admob.AdmobInterstitialBidder;
import com.jalnolix.gsads.mediators.facebook.FacebookInterstitialBidder;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Interstitial ads through the start (issue 5, job 1) and the rules of the request. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {
    StartHarness h;

    @After
    public void tearDown() {
        // h stays null if a test fails before it creates the harness.
        if (h != null) h.stop();
    }

    /** PrepareInterstitial; returns what the request listener got (a displayer or "OnRequestFailed reason"). */
    static Object prepare(String pool, Class<?> winner) {
        List<Object> log = new CopyOnWriteArrayList<>();
        // A null winner leaves the auction unforced.
        ads().SetWinnerForTest(winner);
        ads().PrepareInterstitial(pool, rec(AdsRequestInterstitialListener.class, log), AdsInterstitialType.INTERSTITIAL);
        // Waits up to 15000 ms for the request listener's first call; per rec(), that entry is
        // either the displayer object or a failure string.
        idleUntil(() -> !log.isEmpty(), 15000);
        return log.get(0);
    }

    List<Object> show(String gameSlot, Object displayer, int calls) {
        List<Object> shown = new CopyOnWriteArrayList<>();
        ads().ShowInterstitial(gameSlot, h.activity, (AdsDisplayerInterstitial) displayer, rec(AdsDisplayInterstitialListener.class, shown));
        // The caller says how many listener calls to wait for: 2 for started and finished, or 1
        // when only a failure is expected.
        idleUntil(() -> shown.size() >= calls, 5000);
        return shown;
    }

    @Test
    public void interstitialWaitsForSettingsWinsShowsAndReloads() {
        // prepare() rather than start(), so the settings gate can be installed before launch.
        h = StartHarness.prepare();
        CountDownLatch gate = new CountDownLatch(1);
        h.server.settingsGate = gate;
        h.launch();
        AdsTestKit.StatsLog stats = new AdsTestKit.StatsLog();
        List<Object> req = new CopyOnWriteArrayList<>();
        ads().SetWinnerForTest(AdmobInterstitialBidder.class);
        ads().PrepareInterstitial("default", rec(AdsRequestInterstitialListener.class, req), AdsInterstitialType.INTERSTITIAL);
        // While the gate holds back the settings response, 300 ms of idling must bring no answer
        // to the request.
        StartHarness.idleFor(300);
        assertTrue(req.isEmpty());
        gate.countDown();
        // Releasing the gate lets the settings arrive and the forced AdMob bidder win.
        idleUntil(() -> !req.isEmpty(), 20000);

        AdsDisplayerInterstitial admob = (AdsDisplayerInterstitial) req.get(0);
        assertEquals("ADMOB-I", admob.GetBidder().getName());
        assertEquals("ca-app-pub-0000000000000000/2", admob.GetPlacement());
        assertEquals(Arrays.asList("OnInterstitialStarted", "OnInterstitialFinished"), show("level_end", admob, 2));
        assertEquals(Arrays.asList("started level_end,bbdeluxe,ADMOB-I,bbdeluxe,ca-app-pub-0000000000000000/2",
                "finished level_end,bbdeluxe,ADMOB-I,true,false"), stats.lines);
        // The closed ad's pool loads the next one.
        idleUntil(() -> AdsTestKit.integration(AdmobIntegration.class).findPool("default").isLoaded(), 5000);

        AdsDisplayerInterstitial fb = (AdsDisplayerInterstitial) prepare("default", FacebookInterstitialBidder.class);
        assertEquals("FB-I", fb.GetBidder().getName());
        assertEquals("fb-inter", fb.GetPlacement());
        assertEquals(Arrays.asList("OnInterstitialStarted", "OnInterstitialFinished"), show("menu", fb, 2));
        assertEquals("finished menu,bbdeluxe,FB-I,true,false", stats.lines.get(3));

        // A pool of the admob_pool setting has only its own AdMob unit.
        AdsDisplayerInterstitial pool = (AdsDisplayerInterstitial) prepare("pool_a", null);
        assertEquals("ADMOB-I", pool.GetBidder().getName());
        assertEquals("ca-app-pub-0000000000000000/5", pool.GetPlacement());
    }

    @Test
    public void failuresAndTheDefaultPoolCache() {
        // start() launches at once, so nothing in this test waits on settings.
        h = StartHarness.start();
        // none is checked only near the end, which gives the no_pool auction time to reach its
        // timeout while the other requests run.
        List<Object> none = new CopyOnWriteArrayList<>(), again = new CopyOnWriteArrayList<>();
        // No network bids for an unknown pool: the auction fails at its timeout.
        ads().PrepareInterstitial("no_pool", rec(AdsRequestInterstitialListener.class, none), AdsInterstitialType.INTERSTITIAL);

        // The next AdMob load finds no fill, so pool_a, whose only unit is AdMob, ends with no
        // winner.
        InterstitialAd.failNextLoad(AdRequest.ERROR_CODE_NO_FILL);
        assertEquals("OnRequestFailed There's no winner in auction", prepare("pool_a", null));

        // The winner's failed load is cached for the default pool and fails the next request at once.
        com.facebook.ads.InterstitialAd.failNextLoad();
        assertEquals("OnRequestFailed Displayer failed to prepare video", prepare("default", FacebookInterstitialBidder.class));
        // The assertion below runs without idling: the cached failure is answered during the
        // PrepareInterstitial call itself.
        ads().PrepareInterstitial("default", rec(AdsRequestInterstitialListener.class, again), AdsInterstitialType.INTERSTITIAL);
        assertEquals(Arrays.asList("OnRequestFailed Previous result failed, still cached"), again);

        // A prepared displayer is handed out again until it is shown.
        ads().OnInternetAvailable();
        // After OnInternetAvailable this request runs a fresh auction despite the cached failure.
        Object first = prepare("default", FacebookInterstitialBidder.class);
        again.clear();
        // Also read without idling: the still-unshown displayer from the previous request comes
        // back as the same object.
        ads().PrepareInterstitial("default", rec(AdsRequestInterstitialListener.class, again), AdsInterstitialType.INTERSTITIAL);
        assertSame(first, again.get(0));

        // Up to 10000 ms more for the no_pool auction issued at the start of the test.
        idleUntil(() -> !none.isEmpty(), 10000);
        assertEquals(Arrays.asList("OnRequestFailed There's no winner in auction"), none);

        // An AdMob ad that fails to show reports it: here the used ad, whose reload found no fill.
        AdsDisplayerInterstitial admob = (AdsDisplayerInterstitial) prepare("pool_a", AdmobInterstitialBidder.class);
        // Set before the show, so the reload that follows the close finds no fill.
        InterstitialAd.failNextLoad(AdRequest.ERROR_CODE_NO_FILL);
        assertEquals(Arrays.asList("OnInterstitialStarted", "OnInterstitialFinished"), show("menu", admob, 2));
        // Showing the same displayer again yields a single failure call.
        assertTrue(show("menu", admob, 1).get(0).toString().startsWith("OnInterstitialFailed"));
    }
}
