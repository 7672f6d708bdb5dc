/*
 * Declares what an ads back end must provide: session start and pause, forwarded activity results,
 * user targeting data, connectivity and test-mode switches, interstitial display, and pool-based
 * lookup of a rewarded bidder.
 */
package com.jalnolix.gsads;

import android.content.Intent;

import com.jalnolix.gsads.interstitial.AdsSlotInterstitial;
import com.jalnolix.gsads.interstitial.auctions.AdsInterstitialType;
import com.jalnolix.gsads.rewarded.AdsSlot;
import com.jalnolix.gsads.rewarded.Bidder;

public interface GSAdsCallbacks {
    /**
     * Null and the empty string both count as an empty pool.
     */
    default boolean isPoolEmpty(String aPool) { return aPool == null || aPool.isEmpty(); }
    void OnNewSession();
    void onSessionPause();
    void OnActivityResult(int theRequestCode, int theResultCode, Intent theData);
    void SetUserCountry(String country);
    void SetUserID(String id);
    void SetUserOrganic(boolean organic);
    void SetUserIap(boolean iap);
    void SetDaysSinceInstall(int days);
    void OnInternetAvailable();
    void setTestMode(boolean testMode);
    void showInterstitial(final String thePlacement, final AdsSlotInterstitial slot, final AdsInterstitialType type);
    String getPool();
    Bidder getRewardedDisplayer(final AdsSlot adsSlot, String pool);
}
