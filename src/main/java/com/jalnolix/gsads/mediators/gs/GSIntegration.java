/*
 * Connects the in-house ad source to GSAds. It owns one InhouseCache, which starts preparing as
 * soon as it is built. It prepares the cache again on internet return, new session, session pause
 * and test mode being enabled, whenever the cache is not ready. Each rewarded request gets a new
 * GsRewardedAdapter. It also keeps show counters per id in the SDK's shared preferences: a daily
 * "gi_shows_" count, zeroed when the stored day stamp changes, and a "global_shows_" count that
 * the daily clearing leaves alone.
 */
package com.jalnolix.gsads.mediators.gs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsads.GSAdsCallbacks;
import com.jalnolix.gsads.interstitial.AdsSlotInterstitial;
import com.jalnolix.gsads.interstitial.auctions.AdsInterstitialType;
import com.jalnolix.gsads.rewarded.AdsSlot;
import com.jalnolix.gsads.rewarded.Bidder;
import com.jalnolix.gsads.state.AdsState;
import com.jalnolix.gsads.timers.AdPlacementStrategy;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.settings.GSSettings;
import com.jalnolix.gsservices.utils.GSLogger;

import java.util.Calendar;
import java.util.Map;

public class GSIntegration implements GSAdsCallbacks {

    private String appId;
    private Activity activity;
    private AdsState status;
    private GSAds ads;
    private InhouseCache cache;

    public GSIntegration(Activity theActivity,
                         String theAppID,
                         GSAds theAds) {
        appId = theAppID;
        activity = theActivity;
        status = AdsState.HAS_VIDEO;
        // ads is assigned before the cache is built, because the InhouseCache constructor already
        // calls prepare, and its bid callback reads integration.getAds().
        this.ads = theAds;
        cache = new InhouseCache(this);
        // The in-house placement is registered with the GS_INHOUSE strategy and a null third
        // argument when the integration is created.
        this.ads.GetTimers().RegisterPlacement(AdsSettings.GS_TIMER_PLACEMENT,
                AdPlacementStrategy.GS_INHOUSE,
                null);
    }

    @Override
    public void OnInternetAvailable() {
        // The ready check only skips the call; prepare itself also ignores a cache that is already
        // loading or that is barred from loading.
        if (cache.isReady()) return;
        else cache.prepare();
    }

    @Override
    public void OnNewSession() {
        if (cache.isReady()) return;
        else cache.prepare();
    }

    @Override
    public void OnActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void SetUserIap(boolean theIap) {

    }

    @Override
    public void SetUserCountry(String theCountry) {

    }

    @Override
    public void SetUserID(String theUserID) {

    }

    @Override
    public void SetDaysSinceInstall(int theDaysSinceInstall) {

    }

    @Override
    public void SetUserOrganic(boolean theOrganic) {

    }

    @Override
    public Bidder getRewardedDisplayer(AdsSlot theSlot, String thePool) {
        // A new adapter is built on each call; the slot and pool arguments are not used.
        return new GsRewardedAdapter(appId);
    }

    @Override
    public void showInterstitial(String thePool, AdsSlotInterstitial theSlot, AdsInterstitialType theType) {

    }

    @Override
    public String getPool() {
        // The app id also serves as this integration's pool name.
        return appId;
    }

    public int getGlobalShowCount(String theReqID) {
        // With TEST_VIDEOS the count reads as 0 whatever is stored, but recordShow still writes
        // counts in that mode.
        if (GSSettings.TEST_VIDEOS) return 0;
        // Stale daily counts are cleared before reading, so a count from an earlier day reads as
        // 0.
        clearDailyCountsIfNeeded();
        int result = 0;
        try {
            // Any exception, such as a key stored with a non-int type, is logged and the count
            // reads as 0.
            result = activity.getSharedPreferences(AdsSettings.SHARED_FILE, Context.MODE_PRIVATE).getInt("global_shows_" + theReqID, 0);
        } catch (Exception e) {
            GSLogger.w("Failed to load wins: " + e.getMessage());
        }
        return result;
    }

    public int getShowCount(String theReqID) {
        if (GSSettings.TEST_VIDEOS) return 0;
        clearDailyCountsIfNeeded();
        int result = 0;
        try {
            result = activity.getSharedPreferences(AdsSettings.SHARED_FILE, Context.MODE_PRIVATE)
                    .getInt("gi_shows_" + theReqID, 0);
        } catch (Exception e) {
            GSLogger.w("Failed to load wins: " + e.getMessage());
        }
        return result;
    }

    public GSAds getAds() {
        return ads;
    }

    public String getAppKey() {
        return appId;
    }

    public InhouseCache getCache() {
        return cache;
    }

    public void recordShow(String theReqID) {
        // Clearing comes first, so the first show on a new day takes the daily count from 0 to 1
        // rather than adding to yesterday's. commit writes synchronously before returning.
        clearDailyCountsIfNeeded();
        try {
            SharedPreferences data = activity.getSharedPreferences(
                    AdsSettings.SHARED_FILE,
                    Context.MODE_PRIVATE
            );
            SharedPreferences.Editor editor = data.edit();
            editor.putInt("gi_shows_" + theReqID, data.getInt("gi_shows_" + theReqID, 0) + 1);
            editor.putInt("global_shows_" + theReqID, data.getInt("global_shows_" + theReqID, 0) + 1);
            editor.putInt("gi_show_day", getDayStamp());
            editor.commit();
        } catch (Exception ex) {
            GSLogger.w("Failed to save wins: " + ex.getMessage());
        }
    }

    /**
     * Today's date as yyyymmdd, so the 5th of one month and the 5th of the next differ.
     */
    public int getDayStamp() {
        Calendar c = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so 1 is added. Example: month index 2, day 7 gives
        // year*10000 + 300 + 7, ending in 0307.
        return c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH);
    }

    void clearDailyCountsIfNeeded() {
        try {
            SharedPreferences data = activity.getSharedPreferences(
                    AdsSettings.SHARED_FILE,
                    Context.MODE_PRIVATE
            );
            // With no saved stamp, the 0 default never equals a real stamp, so the first call
            // clears any counts and writes today's stamp.
            int savedDay = data.getInt("gi_show_day", 0);
            if (savedDay != getDayStamp()) {
                GSLogger.d("Should clear view cache");
                SharedPreferences.Editor editor = data.edit();
                // Matching keys are set to 0 rather than removed; "global_shows_" keys do not
                // match the prefix and keep their totals.
                for (Map.Entry<String, ?> toClear: data.getAll().entrySet()) {
                    if (toClear.getKey().startsWith("gi_shows_")) {
                        editor.putInt(toClear.getKey(), 0);
                    }
                }
                editor.putInt("gi_show_day", getDayStamp());
                editor.commit();
                GSLogger.d("Cleared views");
            }
        } catch (Exception ex) {
            // Do nothing
        }
    }

    @Override
    public void setTestMode(boolean theCanLoad) {
        // Disabling only stops future prepare calls; it neither cancels a load in progress nor
        // clears a ready ad. Enabling starts preparing at once if nothing is ready.
        this.cache.setCanLoad(theCanLoad);
        if (theCanLoad && !this.cache.isReady()) this.cache.prepare();
    }

    @Override
    public void onSessionPause() {
        if (this.cache.isReady()) return;
        this.cache.prepare();
    }
}
