/*
 * Checks that consent, the activity lifecycle and the server country reach the ad networks after a
 * full start. AdMob requests carry npa "1" until AdMob consent is given, and Meta's advertiser-id
 * collection follows its own consent. The ads lifecycle listeners get the activity's pause and
 * resume, and the country changes UNITY's max price.
 */
package com.jalnolix.gsads;

import static com.garsanex.android.xgen.StartHarness.idleUntil;
import static com.jalnolix.gsads.RewardedVideoTest.log;
import static com.jalnolix.gsads.RewardedVideoTest.prepare;
import static com.jalnolix.gsads.RewardedVideoTest.show;
import static com.jalnolix.gsads.interstitial.AdsTestKit.ads;
import static com.jalnolix.gsads.interstitial.AdsTestKit.integration;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.facebook.FacebookSdk;
import com.garsanex.android.xgen.StartHarness;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.jalnolix.gsads.mediators.ActivityLifecycleListener;
import com.jalnolix.gsads.mediators.unity.UnityIntegration;
import com.jalnolix.gsservices.GSServices;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Session, consent and user controls (issue 3, job 5). */
@RunWith(RobolectricTestRunner.class)
public class SessionControlsTest {
    StartHarness h;

    @After
    public void tearDown() {
        if (h != null) h.stop();
    }

    @Test
    public void consentLifecycleAndUserReachTheNetworks() {
        // lastRequest is static and may hold a request from an earlier test; clearing it makes the
        // wait below see only this start's request.
        RewardedAd.lastRequest = null;
        h = StartHarness.start();

        // Init turns consent off: no advertiser id for Meta, non-personalised AdMob requests.
        assertFalse(FacebookSdk.getAdvertiserIDCollectionEnabled());
        idleUntil(() -> RewardedAd.lastRequest != null, 5000);
        // npa "1" in the AdMob extras marks the request as non-personalised.
        assertEquals("1", RewardedAd.lastRequest.getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
        GSAds.OnConsentPersonalizedAdsChangedVendor("PERSONALIZED_ADS_META", true);
        GSAds.OnConsentPersonalizedAdsChangedVendor("PERSONALIZED_ADS_ADMOB", true);
        assertTrue(FacebookSdk.getAdvertiserIDCollectionEnabled());
        AdRequest before = RewardedAd.lastRequest;
        show(h, "s", prepare(null, log())); // AdMob loads a new ad after the show
        idleUntil(() -> RewardedAd.lastRequest != before, 5000);
        // With consent given, the request loaded after the show carries no AdMob extras bundle at
        // all.
        assertNull(RewardedAd.lastRequest.getNetworkExtrasBundle(AdMobAdapter.class));

        List<String> lifecycle = new CopyOnWriteArrayList<>();
        ads().AddActivityLifecycleListener(new ActivityLifecycleListener() {
            @Override public void OnPause(Activity a) { lifecycle.add("pause " + (a == h.activity)); }
            @Override public void OnResume(Activity a) { lifecycle.add("resume " + (a == h.activity)); }
        });
        // The asserts follow without idling, so listeners must be called during the lifecycle
        // calls themselves.
        h.controller.pause().resume();
        assertEquals(Arrays.asList("pause true", "resume true"), lifecycle);

        // The country from the server re-sorts the networks' floors (UNITY: 300, or 500 in the US).
        assertEquals(500, integration(UnityIntegration.class).getMaxPrice());
        // Country "DE" lowers UNITY's max price from 500 to 300.
        GSServices.GetInstance().WithServerData("DE", "");
        assertEquals(300, integration(UnityIntegration.class).getMaxPrice());
    }
}
