/*
 * Makes the Facebook bidder token fetch fail before the app starts, then forces the Facebook
 * bidder to win a rewarded request. The test checks that another network's displayer answers and
 * that the stats record why the Facebook bid failed.
 */
package com.jalnolix.gsads.mediators.facebook;

import static com.garsanex.android.xgen.StartHarness.idleUntil;
import static com.jalnolix.gsads.interstitial.AdsTestKit.ads;
import static com.jalnolix.gsads.interstitial.AdsTestKit.rec;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.ads.BidderTokenProvider;
import com.garsanex.android.xgen.StartHarness;
import com.jalnolix.gsads.interstitial.AdsTestKit;
import com.jalnolix.gsads.rewarded.AdsDisplayer;
import com.jalnolix.gsads.rewarded.AdsRequestListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Facebook rewarded bid needs the mediator's bidder token. */
@RunWith(RobolectricTestRunner.class)
public class FacebookBidderTest {
    StartHarness h;

    @After
    public void tearDown() {
        if (h != null) h.stop();
    }

    @Test
    public void bidFailsWithoutABidderTokenAndAnotherNetworkWins() {
        // Set before start(), so the token fetch made during start-up is the one that fails.
        BidderTokenProvider.failNextToken();
        h = StartHarness.start();
        List<String> failed = new CopyOnWriteArrayList<>();
        // Not stored, because the StatsLog constructor registers it with the stats, which keep
        // calling it.
        new AdsTestKit.StatsLog() {
            @Override public void OnBidderFailed(String u, int c, String slot, String bidder, String reason) { failed.add(bidder + ": " + reason); }
        };
        List<Object> req = new CopyOnWriteArrayList<>();
        ads().SetWinner("FB");
        ads().PrepareVideo(rec(AdsRequestListener.class, req), "s");
        idleUntil(() -> !req.isEmpty(), 20000);
        assertNotEquals("FB", ((AdsDisplayer) req.get(0)).GetBidder().getName());
        // The whole failure list is the assertion message, so a failure shows which bidders failed
        // and why.
        assertTrue(failed.toString(), failed.contains("FB: No bidder token yet"));
    }
}
