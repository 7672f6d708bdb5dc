/*
 * Checks native ads from the AdMob and Facebook bidders: the text data each displayer exposes,
 * that the ad's views land in containers the test supplies, and that closing empties those
 * containers. It also checks that a new ad is loaded, or left to load, afterwards. show() replaces
 * the icon, choice and media containers on each call, so later assertions read the most recent
 * show. prepare() forces the winner by bidder name and always asks the default pool for the NATIVE
 * type.
 */
package com.jalnolix.gsads.interstitial;

import static com.garsanex.android.xgen.StartHarness.idleUntil;
import static com.jalnolix.gsads.interstitial.AdsTestKit.ads;
import static com.jalnolix.gsads.interstitial.AdsTestKit.rec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.garsanex.android.xgen.StartHarness;
import com.google.android.gms.ads.nativead.AdChoicesView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.jalnolix.gsads.interstitial.auctions.AdsInterstitialType;
import com.jalnolix.gsads.mediators.admob.AdmobIntegration;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Native ads through the start (issue 5, job 2). */
@RunWith(RobolectricTestRunner.class)
public class NativeTest {
    StartHarness h;
    /**
     * Recreated by every show() call; the assertions inspect them after the show.
     */
    ViewGroup icon, choice, media;

    @After
    public void tearDown() {
        if (h != null) h.stop();
    }

    static AdsDisplayerInterstitial prepare(String winner) {
        List<Object> log = new CopyOnWriteArrayList<>();
        // Unlike the interstitial tests, the winner is forced by the bidder's name string.
        ads().SetWinner(winner);
        ads().PrepareInterstitial("default", rec(AdsRequestInterstitialListener.class, log), AdsInterstitialType.NATIVE);
        idleUntil(() -> !log.isEmpty(), 15000);
        return (AdsDisplayerInterstitial) log.get(0);
    }

    /** ShowNative into fresh containers; returns the listener calls once the impression is reported. */
    List<Object> show(AdsDisplayerInterstitial d) {
        icon = new FrameLayout(h.activity);
        choice = new FrameLayout(h.activity);
        media = new FrameLayout(h.activity);
        // The call-to-action button is placed in a card so it has a parent; only the button is
        // passed to ShowNative as a clickable view, not the card.
        FrameLayout card = new FrameLayout(h.activity);
        Button cta = new Button(h.activity);
        card.addView(cta);
        List<Object> shown = new CopyOnWriteArrayList<>();
        ads().ShowNative("menu", h.activity, d, rec(AdsDisplayInterstitialListener.class, shown), icon, choice, media, Collections.singletonList((View) cta));
        // Two calls, started and finished; the finish comes once the impression is reported.
        idleUntil(() -> shown.size() >= 2, 5000);
        return shown;
    }

    static List<String> data(AdsDisplayerInterstitial d) {
        AdsNativeData n = d.GetNativeData();
        // The five native fields in order: title, social context, body, call to action and icon
        // URL.
        return Arrays.asList(n.mAdTitle, n.mAdSocialContext, n.mAdBody, n.mAdCallToAction, n.mAdIconURL);
    }

    @Test
    public void nativeAdsFillTheirDataShowInTheContainersAndLoadTheNext() {
        h = StartHarness.start();
        AdsTestKit.StatsLog stats = new AdsTestKit.StatsLog();
        AdmobIntegration admob = AdsTestKit.integration(AdmobIntegration.class);

        AdsDisplayerInterstitial d = prepare("ADMOB-N");
        assertEquals("ADMOB-N", d.GetBidder().getName());
        NativeAd ad = admob.getNativeAd();
        // For AdMob, the social context is filled from the store field and the icon URL from the
        // icon's URI.
        assertEquals(Arrays.asList(ad.getHeadline(), ad.getStore(), ad.getBody(), ad.getCallToAction(), ad.getIcon().getUri().toString()), data(d));
        List<Object> wrong = new CopyOnWriteArrayList<>();
        // A native displayer passed to ShowInterstitial is refused during the call itself, with
        // the reason Native.
        ads().ShowInterstitial("menu", h.activity, d, rec(AdsDisplayInterstitialListener.class, wrong));
        assertEquals(Arrays.asList("OnInterstitialFailed Native"), wrong);

        assertEquals(Arrays.asList("OnInterstitialStarted", "OnInterstitialFinished"), show(d));
        assertTrue(icon.getChildAt(0) instanceof ImageView);
        assertTrue(choice.getChildAt(0) instanceof AdChoicesView);
        // The media container gets an ImageView first and the NativeAdView second.
        assertTrue(media.getChildAt(0) instanceof ImageView && media.getChildAt(1) instanceof NativeAdView);
        assertEquals(Arrays.asList("started menu,bbdeluxe,ADMOB-N,bbdeluxe,ca-app-pub-0000000000000000/3",
                "finished menu,bbdeluxe,ADMOB-N,true,false"), stats.lines);
        d.OnCloseNative();
        // Closing removes the ad's views from all three containers, so their child counts add up
        // to 0.
        assertEquals(0, icon.getChildCount() + choice.getChildCount() + media.getChildCount());
        // Within 5000 ms the closed AdMob native ad is replaced by a new one.
        idleUntil(() -> admob.getNativeAd() != ad, 5000);

        AdsDisplayerInterstitial fb = prepare("FB-N");
        // The cache is cleared while the ad stays loaded: the next request is answered with the ad at once.
        ads().OnInternetAvailable();
        fb = prepare("FB-N");
        assertEquals("FB-N", fb.GetBidder().getName());
        // The Facebook ad gives an empty icon URL.
        assertEquals(Arrays.asList("Advertiser fb-native", "Sponsored", "Native ad of placement fb-native", "Install Now", ""), data(fb));
        assertTrue(fb.IsInterstitialPrepared());
        assertEquals(Arrays.asList("OnInterstitialStarted", "OnInterstitialFinished"), show(fb));
        assertTrue(icon.getChildAt(0) instanceof MediaView && media.getChildAt(0) instanceof MediaView);
        assertTrue(choice.getChildAt(0) instanceof AdOptionsView);
        // Index 3, because AdMob's two lines come first, followed by Facebook's started and
        // finished lines.
        assertEquals("finished menu,bbdeluxe,FB-N,true,false", stats.lines.get(3));
        fb.OnCloseNative();
        assertEquals(0, icon.getChildCount() + choice.getChildCount() + media.getChildCount());
        // The mediator makes a fresh native ad, loaded by the next request.
        assertFalse(fb.IsInterstitialPrepared());
    }
}
