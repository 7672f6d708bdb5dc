/*
 * Coordinates rewarded video, interstitial, native and banner ads for one Android activity, on top
 * of a shared services object. Init must run before the other methods, because it creates the
 * lists, cache, managers and timers they use. Until the services report initialized and loading is
 * enabled, each Prepare call is queued as a pending request and replayed when settings arrive or
 * loading is switched on. Video and interstitial requests gather bidders from the active
 * integrations, run an auction, ask the winning displayer to load, and cache the outcome in
 * AdCache. Show calls mark one displayer as active, and the matching Finished callback accepts
 * only that displayer before logging stats and clearing it.
 */
package com.jalnolix.gsads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.FacebookSdk;
import com.jalnolix.gsads.banners.AdsBannerDisplayListener;
import com.jalnolix.gsads.banners.AdsBannerDisplayer;
import com.jalnolix.gsads.banners.AdsBannerEnum;
import com.jalnolix.gsads.banners.AdsBannerRequestListener;
import com.jalnolix.gsads.banners.BannerManager;
import com.jalnolix.gsads.state.AdCache;
import com.jalnolix.gsads.consent.ConsentManager;
import com.jalnolix.gsads.impressions.ImpressionConfirmer;
import com.jalnolix.gsads.interstitial.AdsDisplayInterstitialListener;
import com.jalnolix.gsads.interstitial.AdsDisplayerInterstitial;
import com.jalnolix.gsads.interstitial.AdsRequestInterstitialListener;
import com.jalnolix.gsads.interstitial.AdsSlotInterstitial;
import com.jalnolix.gsads.interstitial.InterstitialBidder;
import com.jalnolix.gsads.interstitial.auctions.AdsInterstitialType;
import com.jalnolix.gsads.interstitial.auctions.InterstitialAuction;
import com.jalnolix.gsads.interstitial.auctions.InterstitialAuctionListener;
import com.jalnolix.gsads.mediators.ActivityLifecycleListener;
import com.jalnolix.gsads.mediators.admob.AdmobIntegration;
import com.jalnolix.gsads.mediators.admob.AdmobNativeBidder;
import com.jalnolix.gsads.mediators.admob.AdmobRewardedBidder;
import com.jalnolix.gsads.mediators.facebook.FacebookBidder;
import com.jalnolix.gsads.mediators.facebook.FacebookMediator;
import com.jalnolix.gsads.mediators.facebook.FacebookNativeBidder;
import com.jalnolix.gsads.mediators.gs.GSIntegration;
import com.jalnolix.gsads.mediators.gs.GsRewardedAdapter;
import com.jalnolix.gsads.mediators.unity.UnityBidder;
import com.jalnolix.gsads.mediators.unity.UnityIntegration;
import com.jalnolix.gsads.mediators.vungle.VungleBidder;
import com.jalnolix.gsads.mediators.vungle.VungleIntegration;
import com.jalnolix.gsads.rewarded.AdsDisplayListener;
import com.jalnolix.gsads.rewarded.AdsDisplayer;
import com.jalnolix.gsads.rewarded.AdsRequestListener;
import com.jalnolix.gsads.rewarded.AdsSlot;
import com.jalnolix.gsads.rewarded.Bidder;
import com.jalnolix.gsads.rewarded.auction.Auction;
import com.jalnolix.gsads.rewarded.auction.AuctionBid;
import com.jalnolix.gsads.rewarded.auction.AuctionListener;
import com.jalnolix.gsads.timers.AdsTimer;
import com.jalnolix.gsservices.GSService;
import com.jalnolix.gsservices.GSServices;
import com.jalnolix.gsservices.User;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.stats.AdsEvent;
import com.jalnolix.gsservices.stats.AdsRequestPersonalizedEnum;
import com.jalnolix.gsservices.stats.Stats;
import com.jalnolix.gsservices.utils.AdsOrientation;
import com.jalnolix.gsservices.utils.GSDownloadQueue;
import com.jalnolix.gsservices.utils.GSLogger;
import com.jalnolix.gsservices.utils.GSUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GSAds
implements GSService {
    /**
     * Integrations left out of video bidding until ClearFailList or a new session replaces the
     * list; entries are compared by identity, not equals.
     */
    private List<GSAdsCallbacks> failedIntegrations;
    private Context context;
    /**
     * Game slot given to the last ShowVideo, ShowInterstitial or ShowNative call, reported again
     * with the finish stats; Init sets it to an empty string.
     */
    private String activeGameSlot;
    /**
     * Set by ShowVideo or ShowInsentive; DisplayerFinished accepts only this exact instance and
     * then resets it to null, so a second finish for the same ad is ignored.
     */
    private AdsDisplayer activeVideoDisplayer;
    /**
     * Set by ShowInterstitial or ShowNative and cleared by DisplayerInterstitialFinished under the
     * same identity rule as the video displayer.
     */
    private AdsDisplayerInterstitial activeInterstitial;
    private AdsBannerDisplayer activeBanner;
    private String projectID;
    private List<GSAdsCallbacks> integrations;
    private List<AdsSlot> slots;
    private Activity activity;
    /**
     * Bidder class chosen through SetWinner; within this class it is only read back through
     * GetWinnerForTest.
     */
    private Class winnerForTest;
    private HookManager incentiveHandler;
    /**
     * Custom strings from the last ShowVideo call; they are sent with the impression record when
     * that video finishes and server callbacks are enabled.
     */
    private List<String> customParams = new LinkedList<String>();
    /**
     * Winner ID of the last auction whose video finished loading; it keeps the previous value
     * until another video request completes.
     */
    private String impressionID;
    private AdCache adsCache;
    /**
     * Passed into each video Auction. It counts successful video loads and is set back to 0 by a
     * new session, an auction without a winner, or a failed load.
     */
    private int videoRequestCount;
    private PrerollManager prerollManager;
    private ImpressionConfirmer serverCallbacks;
    /**
     * Set by LoadingEnabled and set to true by Init; while false, every Prepare call is queued
     * instead of run.
     */
    private boolean canLoad;
    private BannerManager bannerManager;
    /**
     * Static, so the consent state is shared by every instance and can be set before Init; Init
     * resets both flags to false.
     */
    private static boolean consentMetaEnabled;
    private static boolean consentAdmobEnabled;
    private AdsBannerEnum bannerGravityVertical = AdsBannerEnum.BOTTOM;
    /**
     * Per game slot readiness for rewarded video: PREPARING while an auction or load runs,
     * PREPARED after success or a cache hit. The entry is removed on failure or when a video is
     * shown, and a slot without an entry counts as neither state.
     */
    private final Map<String, SlotState> slotStates = new HashMap<>();
    private final GSServices services;
    /**
     * Name of the bidder of the last video or interstitial passed to ShowVideo or
     * ShowInterstitial; Init sets it to an empty string.
     */
    private String lastBidder;
    /**
     * Game slot ID to pool ID, filled from settings. It is created in the constructor, not in
     * Init, so a second Init keeps the pairs already loaded.
     */
    private HashMap<String, String> slotPools;
    private List<ActivityLifecycleListener> lifecycleListeners;
    private AdsTimer timers;
    /**
     * Guarded by synchronizing on the list itself; the Prepare methods fill it, and
     * OnSettingsUpdated, LoadingEnabled or OnSettingsFailed drain it.
     */
    private List<PendingRequest> pendingRequests;

    public AdsBannerEnum GetBannerGravityVertical() {
        return this.bannerGravityVertical;
    }

    /**
     * Compares the default display's size in pixels; a square display, such as 1080 by 1080,
     * counts as portrait because the width must be strictly greater.
     */
    public boolean IsLandscape() {
        Display display = this.activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        return width > height;
    }

    public AdsTimer GetTimers() {
        return this.timers;
    }

    /**
     * Converts the pixel height to density-independent pixels before the threshold check; for
     * example, 1920 px at density 3.0 gives 640 dp.
     */
    public boolean IsBigScreen() {
        DisplayMetrics metrics = this.activity.getResources().getDisplayMetrics();
        float dpHeight = metrics.heightPixels / metrics.density;
        return dpHeight >= AdsSettings.BIG_SCREEN_DP;
    }

    /**
     * Replaces the list rather than clearing it, so every integration recorded before is eligible
     * for video bidding again.
     */
    public void ClearFailList() {
        this.failedIntegrations = new LinkedList<GSAdsCallbacks>();
    }

    /**
     * The displayer does not have to be the active banner; a mismatch is only logged, and the
     * change is still applied on the UI thread.
     */
    public void SetBannerVisibility(final AdsBannerDisplayer theDisplayer, final int theVisibility) {
        if (theDisplayer == null) {
            GSLogger.e("!!!! Trying to set banner's visibility while passed displayer is null");
            return;
        }
        if (theDisplayer != this.activeBanner) {
            GSLogger.w("!!!! Trying to set banner's visibility for non active banner");
        }
        this.activity.runOnUiThread(new Runnable(){

            @Override
            public void run() {
                // 0 hides the banner (View.GONE), anything else shows it (View.VISIBLE)
                int update = theVisibility == 0 ? View.GONE : View.VISIBLE;
                theDisplayer.SetBannerVisibility(update);
            }
        });
    }

    public GSServices GetServices() {
        return this.services;
    }

    public Class GetWinnerForTest() {
        return this.winnerForTest;
    }

    public void SetBannerGravityVertical(final AdsBannerEnum theGravityVertical) {
        GSLogger.d("GSAds: SetBannerGravityVertical: " + this.bannerGravityVertical + " -> " + theGravityVertical);
        this.bannerGravityVertical = theGravityVertical;
    }

    /**
     * Only the active interstitial is accepted; a finish from any other displayer is logged and
     * ignored. The FID and bid ID slots of the stats call get empty strings for interstitials.
     */
    public void DisplayerInterstitialFinished(AdsDisplayerInterstitial theDisplayer, boolean theSuccess, boolean theClicked) {
        if (this.activeInterstitial == theDisplayer) {
            this.GetStats().OnVideoFinished(this.activeGameSlot, theDisplayer.GetSlot().GetID(), theDisplayer.GetBidder().getName(), theSuccess, theClicked, theDisplayer.GetAdID(), "", "", this.services.GetLastNetwork());
            this.activeInterstitial = null;
        } else {
            GSLogger.w("Finished non-active displayer: " + this.activeInterstitial);
        }
    }

    /**
     * Only failure types listed in the disabled-integration setting mark an integration; other
     * types are ignored. A marked integration is skipped by PrepareVideo until the fail list is
     * replaced, and it is never added twice.
     */
    public void Failed(GSAdsCallbacks theIntegration, String theType) {
        if (!AdsSettings.DISABLE_FAILED_INTEGRATION.contains(theType)) {
            return;
        }
        if (this.IsInFailList(theIntegration)) return;
        this.failedIntegrations.add(theIntegration);
    }

    /**
     * Picks one of four configured sizes, first by orientation, then by screen height; for
     * example, a landscape device below the big-screen height gets the small landscape size.
     */
    public String GetBannerSize() {
        if (this.IsLandscape()) {
            if (this.IsBigScreen()) {
                return AdsSettings.BANNER_SIZE_LANDSCAPE_BIG;
            }
            return AdsSettings.BANNER_SIZE_LANDSCAPE_SMALL;
        }
        if (this.IsBigScreen()) {
            return AdsSettings.BANNER_SIZE_PORTRAIT_BIG;
        }
        return AdsSettings.BANNER_SIZE_PORTRAIT_SMALL;
    }

    /**
     * Stats use the game slot from ShowVideo. With server callbacks on, the impression ID of the
     * winning auction and the custom params from ShowVideo are recorded before the active
     * displayer is cleared.
     */
    public void DisplayerFinished(AdsDisplayer theDisplayer, boolean theSuccess, boolean theClicked) {
        if (this.activeVideoDisplayer == theDisplayer) {
            if (theDisplayer != null && theDisplayer.GetSlot() != null) {
                this.GetStats().OnVideoFinished(this.activeGameSlot, theDisplayer.GetSlot().GetID(), theDisplayer.GetBidder().getName(), theSuccess, theClicked, theDisplayer.GetAdID(), theDisplayer.GetFID(), theDisplayer.GetBidder().getBidId(), this.services.GetLastNetwork());
            }
            if (AdsSettings.USE_SERVER_CALLBACK) {
                this.serverCallbacks.recordImpression(this.impressionID, this.customParams);
            }
            this.activeVideoDisplayer = null;
        } else {
            GSLogger.w("Finished non-active displayer: " + this.activeVideoDisplayer);
        }
    }

    public Stats GetStats() {
        return this.services.GetStats();
    }

    public Context GetContext() {
        return this.context;
    }

    /**
     * Forwards the result to the active video displayer, if there is one, then to the preroll
     * manager, then to every integration, in that order.
     */
    @Override
    public void OnActivityResult(int requestCode, int resultCode, Intent data) {
        if (this.activeVideoDisplayer != null) {
            this.activeVideoDisplayer.OnActivityResult(requestCode, resultCode, data);
        }
        this.prerollManager.onActivityResult(requestCode, resultCode, data);
        for (GSAdsCallbacks iter : this.integrations) {
            iter.OnActivityResult(requestCode, resultCode, data);
        }
    }

    public void SetWinnerForTest(Class theShouldWin) {
        this.winnerForTest = theShouldWin;
    }

    public void OnItemUsed(String theGameSlotID) {
        this.GetStats().OnItemUsed(theGameSlotID);
    }

    /**
     * Fails every queued request with the reason. The queue is copied and emptied first, and the
     * listeners are then called on the copy while the lock is still held; a request with several
     * listeners set gets a failure on each one.
     */
    @Override
    public void OnSettingsFailed(String theReason) {
        synchronized (this.pendingRequests) {
            LinkedList<PendingRequest> requests = new LinkedList<PendingRequest>();
            try {
                for (PendingRequest pr : this.pendingRequests) {
                    requests.add(pr);
                }
            }
            catch (Exception exception) {
                // ignored, the queue is cleared anyway
            }
            this.pendingRequests.clear();
            for (PendingRequest pr : requests) {
                if (pr.requestListener != null) {
                    pr.requestListener.OnRequestFailed("Failed to load settings: " + theReason);
                }
                if (pr.interstitialListener != null) {
                    pr.interstitialListener.OnRequestFailed("Failed to load settings: " + theReason);
                }
                if (pr.bannerListener == null) continue;
                pr.bannerListener.OnRequestFailed("Failed to load settings: " + theReason);
            }
        }
    }

    public void OnLogGIResult(int theIap, int theOrganic, int theDays, int theCents, int theWon, int theLostReason) {
        this.GetStats().OnLogGIResult(theIap, theOrganic, theDays, theCents, theWon, theLostReason);
    }

    public String GetActiveGameSlot() {
        return this.activeGameSlot;
    }

    /**
     * push adds at the front, so the result lists the services' last network first and the last
     * bidder second; bidder B and network N give [N, B].
     */
    public List<String> GetLastNetwork() {
        LinkedList<String> result = new LinkedList<String>();
        result.push(this.lastBidder);
        result.push(this.services.GetLastNetwork());
        return result;
    }

    /**
     * Pauses the impression confirmer, then each lifecycle listener in the order they were added.
     * An exception from one listener ends the loop, so later listeners miss this pause; the
     * exception is only logged.
     */
    @Override
    public void OnPause(Activity theActivity) {
        GSLogger.d("GSAds: OnPause");
        this.serverCallbacks.pause();
        try {
            GSLogger.d("GSAds: OnPause: loop through " + this.lifecycleListeners.size() + " lifecycle listeners");
            for (ActivityLifecycleListener listener : this.lifecycleListeners) {
                listener.OnPause(theActivity);
            }
        }
        catch (Exception e) {
            GSLogger.e("GSAds: OnPause: something gone wrong during loop: " + e.getMessage());
        }
    }

    /**
     * The preroll manager reduces the URL to its file name before it is logged as played.
     */
    public void ShownPreroll(String thePrerollName) {
        this.GetStats().OnPrerollPlayed(this.prerollManager.fileNameFromURL(thePrerollName));
    }

    public void PrerollEnded() {
        this.prerollManager.refreshPreroll();
    }

    public void ShowPreroll(Activity theActivity, PrerollListener theListener) {
        this.prerollManager.showPreroll(theActivity, theListener);
    }

    /**
     * When another banner is active it is only logged and then replaced. A null displayer fails
     * through the listener, if one was given, and leaves the active banner as it was.
     */
    public void ShowBanner(final AdsBannerDisplayer theDisplayer, final AdsBannerDisplayListener theListener) {
        if (this.activeBanner != null) {
            GSLogger.w("ShowBanner: trying to show banner while other displayer already active: " + this.activeBanner);
        }
        if (theDisplayer == null) {
            GSLogger.e("ShowBanner: trying to show banner while passed displayer is null");
            if (theListener != null) {
                theListener.OnBannerFailed("Displayer");
            }
            return;
        }
        // The runnable shows the displayer it was given, whatever activeBanner holds when it runs.
        this.activeBanner = theDisplayer;
        this.activity.runOnUiThread(new Runnable(){

            @Override
            public void run() {
                // The container comes from the banner manager on the UI thread, using the vertical
                // gravity current when the runnable runs rather than when ShowBanner was called.
                ViewGroup viewGroup = GSAds.this.GetBannerManager().getBannerView(GSAds.this.activity, GSAds.this.bannerGravityVertical);
                theDisplayer.ShowBanner(viewGroup, theListener);
            }
        });
    }

    public void ShowDebugPopup(final String theMessage) {
        // The context is cast to Activity, which holds because Init sets it from the activity.
        if (AdsSettings.SHOW_DEBUG_POPUP) {
            ((Activity) this.context).runOnUiThread(new Runnable(){

                @Override
                public void run() {
                    new AlertDialog.Builder((Activity) GSAds.this.context).setTitle("Auction finished").setMessage(theMessage).setCancelable(true).show();
                }
            });
        }
    }

    public boolean IsPrerollAvailable() {
        return this.prerollManager.hasCachedPreroll();
    }

    @Override
    public void OnPrerollEnabled(String thePrerollURL) {
        GSLogger.d("Got video to preroll: " + thePrerollURL);
        this.prerollManager.setPrerollURL(thePrerollURL);
    }

    public void OnImpressionConfirm(String theImpressionID, String theCustom0, String theCustom1, String theCustom2, int theState) {
        this.GetStats().OnImpressionConfirm(theImpressionID, theCustom0, theCustom1, theCustom2, theState);
    }

    public static void SetAllowedOrientations(AdsOrientation theOrientation) {
        AdsSettings.ALLOWED_ORIENTATION = theOrientation;
    }

    /**
     * Stored as an int flag in the shared settings: true becomes 1 and false becomes 0.
     */
    public static void SetDebugMode(boolean theDebugMode, String theDeviceID) {
        AdsSettings.IS_TEST = theDebugMode ? 1 : 0;
        AdsSettings.TEST_DEVICE_ID = theDeviceID;
    }

    @Override
    public void OnResume(Activity theActivity) {
        GSLogger.d("GSAds: OnResume");
        // Mirrors OnPause: the impression confirmer resumes first, then the listeners, and an
        // exception stops the remaining listeners.
        this.serverCallbacks.resume();
        try {
            GSLogger.d("GSAds: OnResume: loop through " + this.lifecycleListeners.size() + " lifecycle listeners");
            for (ActivityLifecycleListener listener : this.lifecycleListeners) {
                listener.OnResume(theActivity);
            }
        }
        catch (Exception e) {
            GSLogger.e("GSAds: OnResume: something gone wrong during loop: " + e.getMessage());
        }
    }

    public void SetInsentiveListener(InsentiveListener theListener) {
        this.incentiveHandler.setListener(theListener);
    }

    /**
     * True only while an auction or load runs for a non-empty game slot; see isInState.
     */
    public boolean IsRewardedVideoPreparingForGameSlotName(String slotId) {
        return isInState(slotId, SlotState.PREPARING);
    }

    /**
     * If not ready, the request is queued. For the default pool a cached outcome is returned.
     * Otherwise a slot is built and handed to each integration, an interstitial auction runs, and
     * the winner's displayer loads. The cache is read only for the default pool, but a result from
     * any pool overwrites it.
     */
    public void PrepareInterstitial(final String thePool, final AdsRequestInterstitialListener theListener, final AdsInterstitialType theType) {
        if (!this.services.IsInited() || !this.canLoad) {
            synchronized (this.pendingRequests) {
                PendingRequest pr = new PendingRequest();
                pr.projectID = this.projectID;
                pr.interstitialListener = theListener;
                pr.interstitialType = theType;
                pr.pool = thePool;
                this.pendingRequests.add(pr);
            }

            // After queueing, the services are asked to initialize; the request is replayed later
            // from OnSettingsUpdated or LoadingEnabled.
            this.services.TryToInit();
            return;
        }
        if (thePool.equals(AdsSettings.ADS_DEFAULT_INTERSTITIAL)) {
            // A cached failure makes default-pool requests fail at once until the cache is
            // cleared, for example by OnInternetAvailable.
            if (this.adsCache.hasFailedInterstitial()) {
                theListener.OnRequestFailed("Previous result failed, still cached");
                return;
            }
            // A displayer that was prepared but never shown is handed out again without a new
            // auction.
            AdsDisplayerInterstitial prevDisplayer = this.adsCache.getInterstitial();
            if (prevDisplayer != null) {
                GSLogger.d("Previous diplayer was not shown and is still cached");
                theListener.OnRequestCompleted(prevDisplayer);
                return;
            }
        }
        final AdsSlotInterstitial slot = new AdsSlotInterstitial(this, this.projectID);
        GSLogger.d("Preparing interstitial for " + slot + " type " + theType);
        // Each integration receives the pool, slot and type; the bidder check below reads whatever
        // ended up in the slot.
        for (GSAdsCallbacks iter : this.integrations) {
            iter.showInterstitial(thePool, slot, theType);
        }
        // An empty bidder list only raises an alert; the auction still runs and reports through
        // its listener.
        if (slot.GetBidders().isEmpty()) {
            this.services.AlertError("GSAds: PrepareInterstitial tries to start auction without bidders for slotID: " + slot.GetID() + ", and type: " + theType, "ads_check_interstitial_auction_bidders");
        }
        new InterstitialAuction(this, this.GetStats(), this.services.GetUser(), slot, new InterstitialAuctionListener(){

            @Override
            public void onAuctionFinished(InterstitialAuction theAuction, com.jalnolix.gsads.interstitial.auctions.AuctionBid theWinner) {
                if (theWinner == null) {
                    GSLogger.w("Auction failed with no winner");
                    theListener.OnRequestFailed("There's no winner in auction");
                    return;
                }
                final AdsDisplayerInterstitial displayer = theWinner.bidder.getDisplayer(theWinner);
                if (displayer == null) {
                    GSLogger.w("Auction failed with no displayer");
                    theListener.OnRequestFailed("Bidder didn't provide displayer");
                    return;
                }
                GSAds.this.GetStats().OnRequestVideo(slot.GetID(), theWinner.bidder.getName(), AdsRequestPersonalizedEnum.UNKNOWN);
                final InterstitialBidder whichBidder = theWinner.bidder;
                // On success the listener hears first, then stats are sent and the displayer is
                // cached. On failure a failed entry is cached, so the next default-pool request
                // fails at once.
                displayer.RequestInterstitial(GSAds.this.context, new RequestCallback(){

                    @Override
                    public void OnRequestCompleted() {
                        GSLogger.d("Request completed");
                        theListener.OnRequestCompleted(displayer);
                        GSAds.this.GetStats().OnRequestVideoCompleted(slot.GetID(), whichBidder.getName(), displayer.GetAdID(), "", AdsRequestPersonalizedEnum.UNKNOWN);
                        GSAds.this.adsCache.cacheInterstitial(false, displayer);
                    }

                    @Override
                    public void OnRequestFailed(String theReason) {
                        GSLogger.w("Request failed " + theReason);
                        theListener.OnRequestFailed("Displayer failed to prepare video");
                        GSAds.this.GetStats().OnRequestVideoFailed(slot.GetID(), whichBidder.getName(), theReason, displayer.GetAdID(), "", AdsRequestPersonalizedEnum.UNKNOWN);
                        GSAds.this.adsCache.cacheInterstitial(true, null);
                    }
                });
            }
        }).runAuction();
    }

    /**
     * Creates all per-activity state, resets the consent flags of both vendors to false, and sets
     * canLoad to true so requests proceed once the services are initialized. Calling it again
     * drops integrations, cache, fail list and pending requests.
     */
    public void Init(Activity theActivity, String theProjectID) {
        GSLogger.d("Initializing GSAds");
        this.activeGameSlot = "";
        this.activity = theActivity;
        this.context = theActivity;
        this.slots = new LinkedList<AdsSlot>();
        this.integrations = new LinkedList<GSAdsCallbacks>();
        this.failedIntegrations = new LinkedList<GSAdsCallbacks>();
        this.pendingRequests = new LinkedList<PendingRequest>();
        this.projectID = theProjectID;
        this.adsCache = new AdCache(this);
        this.videoRequestCount = 0;
        this.impressionID = "";
        this.prerollManager = new PrerollManager(this, theActivity);
        this.incentiveHandler = new HookManager(this);
        this.timers = new AdsTimer(this);
        this.serverCallbacks = new ImpressionConfirmer(this);
        this.bannerManager = new BannerManager(this);
        this.canLoad = true;
        this.lastBidder = "";
        this.lifecycleListeners = new LinkedList<ActivityLifecycleListener>();
        OnConsentPersonalizedAdsChangedVendor("PERSONALIZED_ADS_META", false);
        OnConsentPersonalizedAdsChangedVendor("PERSONALIZED_ADS_ADMOB", false);
        // Whether the consent module class can be loaded only affects logging; nothing else
        // depends on it here.
        try {
            Class.forName("com.jalnolix.gsconsent.GSConsent");
        }
        catch (Exception exception) {
            GSLogger.w("GSAds: constructor: consent module wasn't found so consider surveys' consent accepted");
        }
    }

    public boolean IsInFailList(GSAdsCallbacks theIntegration) {
        for (GSAdsCallbacks integration : this.failedIntegrations) {
            if (integration != theIntegration) continue;
            return true;
        }
        return false;
    }

    /**
     * Always raises an alert through the services and returns null.
     */
    public ConsentManager GetConsentManager() {
        this.services.AlertError("GSAds: GetConsentManager when it's not available yet", "ads_get_consent_manager");
        return null;
    }

    @Override
    public void SetDaysSinceInstall(int theDays) {
        for (GSAdsCallbacks iter : this.integrations) {
            iter.SetDaysSinceInstall(theDays);
        }
    }

    @Override
    public void IncomingEvent(AdsEvent theEvent) {
        this.incentiveHandler.onEvent(theEvent);
    }

    /**
     * Maps a bidder code from the server to the bidder class to force; codes whose alerts call
     * them deprecated only raise that alert, and unknown codes leave the current choice unchanged.
     */
    public void SetWinner(String theBidder) {
        if (theBidder.equals("FB")) {
            this.SetWinnerForTest(FacebookBidder.class);
        }
        if (theBidder.equals("ADC")) {
            this.services.AlertError("GSAds: SetWinner: attempt to use deprecated Adcolony integration, please switch off in settings", "ads_check_integration_adcolony");
        }
        if (theBidder.equals("GI")) {
            this.SetWinnerForTest(GsRewardedAdapter.class);
        }
        if (theBidder.equals("UNITY")) {
            this.SetWinnerForTest(UnityBidder.class);
        }
        if (theBidder.equals("VUNGLE")) {
            this.SetWinnerForTest(VungleBidder.class);
        }
        if (theBidder.equals("ADMOB")) {
            this.SetWinnerForTest(AdmobRewardedBidder.class);
        }
        if (theBidder.equals("HYPRMX")) {
            this.services.AlertError("GSAds: SetWinner: attempt to use deprecated Hyprmx integration, please switch off in settings", "ads_check_integration_hyprmx");
        }
        if (theBidder.equals("MOPUB")) {
            this.services.AlertError("GSAds: SetWinner: attempt to use deprecated Mopub integration, please switch off in settings", "ads_check_integration_mopub");
        }
        if (theBidder.equals("FB-N")) {
            this.SetWinnerForTest(FacebookNativeBidder.class);
        }
        if (theBidder.equals("ADMOB-N")) {
            this.SetWinnerForTest(AdmobNativeBidder.class);
        }
        if (theBidder.equals("MOPUB-N")) {
            this.services.AlertError("GSAds: SetWinner: attempt to use deprecated Mopub-n integration, please switch off in settings", "ads_check_integration_mopub_n");
        }
    }

    /**
     * Starts counting video loads from zero, lets each integration start its session, and makes
     * failed integrations eligible again.
     */
    @Override
    public void OnNewSession() {
        this.videoRequestCount = 0;
        for (GSAdsCallbacks iter : this.integrations) {
            iter.OnNewSession();
        }
        this.ClearFailList();
    }

    /**
     * Loads the game-slot-to-pool map, reports a hash of all integrations' pools, replays queued
     * requests when loading is allowed, and then reloads incentive hooks and timers from the same
     * settings.
     */
    @Override
    public void OnSettingsUpdated() {
        try {
            JSONObject pools = this.services.GetSettings().GetSettingJSON("rewarded_gameslot_pools");
            if (pools != null) {
                // Each key is a game slot ID and its string value the pool ID. New settings
                // overwrite existing pairs but do not remove pairs missing from the new object; an
                // error stops the loop and keeps the pairs already read.
                Iterator<String> gameSlotIDs = pools.keys();
                while (gameSlotIDs.hasNext()) {
                    String gameSlotID = gameSlotIDs.next();
                    String poolID = pools.getString(gameSlotID);
                    this.slotPools.put(gameSlotID, poolID);
                    GSLogger.d("GSAds: OnSettingsUpdated: loaded one more slot-pool pair: " + gameSlotID + " = " + poolID);
                }
            }
        }
        catch (Exception e) {
            GSLogger.w("GSAds: OnSettingsUpdated: failed to load gameslot pools: " + e.getMessage());
        }
        // Each pool gets a trailing comma, so pools a and b give "a,b," and the MD5 of that string
        // is reported.
        String allKeys = "";
        for (GSAdsCallbacks iter : this.integrations) {
            allKeys = allKeys + iter.getPool() + ",";
        }
        GSLogger.d("All keys pre-hash: " + allKeys);
        allKeys = GSUtils.GetMD5Hash(allKeys);
        this.GetStats().OnInitAds(allKeys);

        if (this.canLoad && this.services.IsInited()) {
            synchronized (this.pendingRequests) {
                // With both conditions true, each replayed Prepare call takes its direct path
                // instead of queueing again; one request can carry video, interstitial and banner
                // listeners, and each set listener is replayed.
                for (PendingRequest pr : this.pendingRequests) {
                    if (pr.requestListener != null) {
                        this.PrepareVideo(pr.requestListener, pr.slotID);
                    }
                    if (pr.interstitialListener != null) {
                        this.PrepareInterstitial(pr.pool, pr.interstitialListener, pr.interstitialType);
                    }
                    if (pr.bannerListener == null) continue;
                    this.PrepareBanner(pr.gameSlotID, pr.bannerListener);
                }
                this.pendingRequests.clear();
            }

        }
        this.OnInsentive(this.services.GetSettings().GetSettingJSON());
        this.timers.OnSettingsUpdated();
    }

    public GSDownloadQueue GetDownloadQueue() {
        return this.services.GetDownloadQueue();
    }

    public boolean IsRewardedVideoPreparedForGameSlotName(String gameSlotId) {
        return isInState(gameSlotId, SlotState.PREPARED);
    }

    public User GetUser() {
        return this.services.GetUser();
    }

    /**
     * Only the services and the pool map are set here; everything else waits for Init.
     */
    public GSAds(GSServices theServices) {
        GSLogger.d("Created GSAds");
        this.services = theServices;
        this.slotPools = new HashMap<String, String>();
    }

    @Override
    public void SetUserID(String theUserID) {
        for (GSAdsCallbacks iter : this.integrations) {
            iter.SetUserID(theUserID);
        }
    }

    /**
     * Only the active banner can be hidden; for any other displayer the call returns without
     * effect.
     */
    public void HideBanner(final AdsBannerDisplayer theDisplayer) {
        if (theDisplayer == null) {
            GSLogger.e("!!!! Trying to hide banner while passed displayer is null");
            return;
        }
        if (theDisplayer != this.activeBanner) {
            GSLogger.e("!!!! Trying to hide non active banner");
            return;
        }
        // The field is cleared at once, so a ShowBanner made before the runnable runs keeps its
        // own displayer.
        this.activeBanner = null;
        this.activity.runOnUiThread(new Runnable(){

            @Override
            public void run() {
                theDisplayer.HideBanner();
            }
        });
    }

    /**
     * Without a game slot ID the request uses the empty pool and no slot state is tracked.
     */
    public void PrepareVideo(final AdsRequestListener theListener) {
        this.PrepareVideo(theListener, null);
    }

    @Override
    public void OnInsentive(JSONObject theObject) {
        this.incentiveHandler.loadHooks(theObject);
    }

    @Override
    public void OnIntegrationActive(String theID, JSONObject theData) {
        // 0: every network except ADMOB, 1: ADMOB only
        int adMobOnly = Math.max(this.services.GetSettings().GetSettingInt("admob_only", 0), this.services.GetSettings().GetSettingInt("admob_only2", 0));
        if (adMobOnly == 0 && theID.equals("ADMOB")) {
            GSLogger.d("Skipping ADMOB integration");
            return;
        }
        if (adMobOnly == 1 && !theID.equals("ADMOB")) {
            GSLogger.d("Skipping " + theID + " integration");
            return;
        }
        try {
            GSAdsCallbacks integration;
            // A JSONException from a missing required field is caught below and only logged, so
            // that integration stays inactive.
            if ((integration = this.createIntegration(theID, theData)) == null) {
                GSLogger.d("Can't activate integration: " + theID);
                return;
            }
            GSLogger.d("Activating integration: " + theID);
            this.WithIntegration(integration);
        }
        catch (Exception e) {
            GSLogger.d("Failed to activate: " + theID + " as " + e.getMessage());
        }
    }

    /**
     * After the integrations are told, both cached results are dropped, so the next request runs a
     * fresh auction instead of repeating a cached failure.
     */
    @Override
    public void OnInternetAvailable() {
        synchronized (this.integrations) {
            for (GSAdsCallbacks iter : this.integrations) {
                iter.OnInternetAvailable();
            }
        }
        GSLogger.d("Clearing ads cache");
        this.adsCache.clearInterstitial();
        this.adsCache.clearDisplayer();
    }

    /**
     * Null or empty IDs, and slots without an entry, return false.
     */
    private boolean isInState(String gameSlotID, SlotState theState) {
        return gameSlotID != null && !gameSlotID.isEmpty() && this.slotStates.containsKey(gameSlotID) && this.slotStates.get(gameSlotID) == theState;
    }

    /**
     * FB and ADMOB read optional interstitial, native and banner IDs, using null when one is
     * absent, while app and key are required and throw if missing. GI is also registered with the
     * incentive handler. Deprecated codes raise an alert and fall through to null, as unknown
     * codes do.
     */
    private GSAdsCallbacks createIntegration(String theID, JSONObject theData) throws JSONException {
        if (theID.equals("FB")) {
            String interstitialID = theData.has("interstitial") ? theData.getString("interstitial") : null;
            String nativeID = theData.has("native") ? theData.getString("native") : null;
            String bannerID = theData.has("banner") ? theData.getString("banner") : null;
            return new FacebookMediator(this, this.activity, theData.getString("app"), theData.getString("key"), interstitialID, nativeID, bannerID);
        }
        if (theID.equals("ADC")) {
            this.services.AlertError("GSAds: CreateIntegration: attempt to use deprecated Adcolony integration, please switch off in settings", "ads_check_integration_adcolony");
        }
        if (theID.equals("GI")) {
            GSIntegration integration = new GSIntegration(this.activity, theData.getString("app"), this);
            this.incentiveHandler.setIntegration(integration);
            return integration;
        }
        if (theID.equals("UNITY")) {
            return new UnityIntegration(this, this.activity, theData.getString("app"), theData.getString("key"));
        }
        if (theID.equals("VUNGLE")) {
            return new VungleIntegration(this, this.activity, theData.getString("app"), theData.getString("key"));
        }
        if (theID.equals("ADMOB")) {
            String nativeID = theData.has("native") ? theData.getString("native") : null;
            String interstitialID = theData.has("interstitial") ? theData.getString("interstitial") : null;
            String bannerID = theData.has("banner") ? theData.getString("banner") : null;
            return new AdmobIntegration(this, this.activity, theData.getString("app"), theData.getString("key"), nativeID, interstitialID, bannerID);
        }
        if (theID.equals("HYPRMX")) {
            this.services.AlertError("GSAds: CreateIntegration: attempt to use deprecated Hyprmx integration, please switch off in settings", "ads_check_integration_hyprmx");
        }
        if (theID.equals("MOPUB")) {
            this.services.AlertError("GSAds: CreateIntegration: attempt to use deprecated Mopub integration, please switch off in settings", "ads_check_integration_mopub");
        }
        return null;
    }

    public List<GSAdsCallbacks> GetIntegrations() {
        return this.integrations;
    }

    @Override
    public void SetUserCountry(String theCountry) {
        for (GSAdsCallbacks iter : this.integrations) {
            iter.SetUserCountry(theCountry);
        }
    }

    @Override
    public void SetUserIap(boolean theIap) {
        for (GSAdsCallbacks iter : this.integrations) {
            iter.SetUserIap(theIap);
        }
    }

    /**
     * True once Init has stored an activity.
     */
    @Override
    public boolean IsInitialized() {
        return this.activity != null;
    }

    public void PrepareBanner(final String theGameSlotID, final AdsBannerRequestListener theListener) {
        if (!this.services.IsInited() || !this.canLoad) {
            synchronized (this.pendingRequests) {
                PendingRequest pr = new PendingRequest();
                pr.projectID = this.projectID;
                pr.bannerListener = theListener;
                pr.gameSlotID = theGameSlotID;
                this.pendingRequests.add(pr);
            }

            this.services.TryToInit();
            return;
        }
        // The banner manager picks and loads the displayer on the UI thread, so the listener is
        // called from there.
        this.activity.runOnUiThread(new Runnable(){

            @Override
            public void run() {
                BannerManager bannerManager = GSAds.this.GetBannerManager();
                AdsBannerDisplayer displayer = bannerManager.getBannerDisplayer(GSAds.this.activity);
                if (displayer != null) {
                    displayer.LoadBanner(theGameSlotID, theListener);
                } else {
                    String reason = "Unknown";
                    // Reason order: no providers at all, then providers but none selected (naming
                    // the configured provider), otherwise "Unknown".
                    reason = !bannerManager.hasProviders() ? "No banner provider available (is it configured on server?)" : (!bannerManager.hasSelectedProvider() ? "No banner provider was chosen among available (server side configured to use: " + AdsSettings.BANNER_PROVIDER + ")" : reason);
                    theListener.OnRequestFailed(reason);
                }
            }
        });
    }

    /**
     * If not ready, the request is queued. Otherwise the game slot's pool is looked up, the cache
     * may answer, and if not, an auction runs over the eligible integrations and the winner loads.
     */
    public void PrepareVideo(final AdsRequestListener theListener, final String theGameSlotID) {
        String slotPoolID;
        if (!this.services.IsInited() || !this.canLoad) {
            synchronized (this.pendingRequests) {
                PendingRequest pr = new PendingRequest();
                pr.projectID = this.projectID;
                pr.slotID = theGameSlotID;
                pr.requestListener = theListener;
                this.pendingRequests.add(pr);
            }

            this.services.TryToInit();
            return;
        }
        // A null or unknown game slot gives the empty pool.
        if (this.slotPools.containsKey(theGameSlotID)) {
            slotPoolID = this.slotPools.get(theGameSlotID);
        } else {
            slotPoolID = "";
        }
        // the cached result is only reused for slots without a dedicated pool
        if (slotPoolID.isEmpty()) {
            if (this.adsCache.hasFailedDisplayer()) {
                theListener.OnRequestFailed("Previous result failed, still cached");
                return;
            }
            AdsDisplayer cachedDisplayer = this.adsCache.getDisplayer();
            if (cachedDisplayer != null) {
                GSLogger.d("Previous displayer was not shown and is still cached");
                // On a cache hit the game slot is added to the cache entries, so ShowVideo can
                // clear its PREPARED state when the shared displayer is shown.
                if (theGameSlotID != null && !theGameSlotID.isEmpty()) {
                    this.adsCache.entries.add(theGameSlotID);
                    this.slotStates.put(theGameSlotID, SlotState.PREPARED);
                }
                theListener.OnRequestCompleted(cachedDisplayer);
                return;
            }
        }
        final AdsSlot slot = new AdsSlot(this, this.projectID);
        if (theGameSlotID != null && !theGameSlotID.isEmpty()) {
            this.slotStates.put(theGameSlotID, SlotState.PREPARING);
        }
        GSLogger.d("Preparing video for " + slot);
        for (GSAdsCallbacks iter : this.integrations) {
            // Failed integrations are skipped, and only those whose isPoolEmpty returns true for
            // this pool are asked for a bidder; each integration that adds one gets
            // onSessionPause.
            if (this.IsInFailList(iter) || !iter.isPoolEmpty(slotPoolID)) continue;
            Bidder bidder = iter.getRewardedDisplayer(slot, slotPoolID);
            if (bidder == null) continue;
            slot.AddBidder(bidder);
            iter.onSessionPause();
        }
        if (slot.GetBidders().isEmpty()) {
            this.services.AlertError("GSAds: PrepareVideo tries to start auction without bidders for slotID: " + slot.GetID(), "ads_check_video_auction_bidders");
        }
        new Auction(this, this.GetStats(), this.services.GetUser(), slot, new AuctionListener(){

            @Override
            public void onAuctionFinished(final Auction theAuction, AuctionBid theWinner) {
                if (theWinner == null) {
                    GSLogger.w("Auction failed with no winner");
                    if (theGameSlotID != null && !theGameSlotID.isEmpty()) {
                        GSAds.this.slotStates.remove(theGameSlotID);
                    }
                    theListener.OnRequestFailed("There's no winner in auction");
                    GSAds.this.videoRequestCount = 0;
                    return;
                }
                final AdsDisplayer displayer = theWinner.bidder.createDisplayer(theWinner);
                if (displayer == null) {
                    GSLogger.w("Auction failed with no displayer");
                    if (theGameSlotID != null && !theGameSlotID.isEmpty()) {
                        GSAds.this.slotStates.remove(theGameSlotID);
                    }
                    theListener.OnRequestFailed("Bidder didn't provide displayer");
                    return;
                }
                GSAds.this.GetStats().OnRequestVideo(slot.GetID(), theWinner.bidder.getName(), AdsRequestPersonalizedEnum.UNKNOWN);
                final Bidder whichBidder = theWinner.bidder;
                final String impressionId = theAuction.getWinnerId();
                // With server callbacks on, a winner without an ID fails the request, because that
                // ID is what DisplayerFinished later records as the impression.
                if (AdsSettings.USE_SERVER_CALLBACK && (impressionId == null || impressionId.equals(""))) {
                    GSLogger.w("Auction failed with no impression id");
                    if (theGameSlotID != null && !theGameSlotID.isEmpty()) {
                        GSAds.this.slotStates.remove(theGameSlotID);
                    }
                    theListener.OnRequestFailed("Bidder didn't provide displayer");
                    return;
                }
                // On success the impression ID is stored, the slot marked PREPARED, the listener
                // called, stats sent and the displayer cached. On failure the slot state is
                // removed and a failed entry cached, so later requests for no-pool slots fail at
                // once until the cache is cleared.
                displayer.RequestVideo(GSAds.this.context, new RequestCallback(){

                    @Override
                    public void OnRequestCompleted() {
                        GSLogger.d("Request completed");
                        GSAds.this.impressionID = impressionId;
                        if (theGameSlotID != null && !theGameSlotID.isEmpty()) {
                            GSAds.this.slotStates.put(theGameSlotID, SlotState.PREPARED);
                        }
                        theListener.OnRequestCompleted(displayer);
                        GSAds.this.GetStats().OnRequestVideoCompleted(slot.GetID(), whichBidder.getName(), displayer.GetAdID(), displayer.GetFID(), AdsRequestPersonalizedEnum.UNKNOWN);
                        GSAds.this.adsCache.cacheDisplayer(false, displayer);
                        ++GSAds.this.videoRequestCount;
                    }

                    @Override
                    public void OnRequestFailed(String theReason) {
                        GSLogger.w("Request failed " + theReason);
                        if (theGameSlotID != null && !theGameSlotID.isEmpty()) {
                            GSAds.this.slotStates.remove(theGameSlotID);
                        }
                        theListener.OnRequestFailed("Displayer failed to prepare video");
                        GSAds.this.GetStats().OnRequestVideoFailed(slot.GetID(), whichBidder.getName(), theReason, displayer.GetAdID(), displayer.GetFID(), AdsRequestPersonalizedEnum.UNKNOWN);
                        GSAds.this.adsCache.cacheDisplayer(true, null);
                        GSAds.this.videoRequestCount = 0;
                    }
                });
            }
        }, this.videoRequestCount).runAuction();
    }

    /**
     * Unlike ShowVideo, this leaves the cache, slot states, game slot and custom params alone; it
     * only makes the displayer active so DisplayerFinished accepts it.
     */
    public void ShowInsentive(Activity theActivity, AdsDisplayer theDisplayer, AdsDisplayListener theListener) {
        if (this.activeVideoDisplayer != null) {
            GSLogger.w("Trying to show video while other displayer already active: " + this.activeVideoDisplayer);
        }
        this.activeVideoDisplayer = theDisplayer;
        theDisplayer.ShowVideo(this, theActivity, theListener);
        this.GetStats().OnInsentiveShown(theDisplayer.GetAdID(), theDisplayer.GetFID());
    }

    /**
     * Uses the same encoding SetBannerVisibility reads: 1 for visible, 0 otherwise, including a
     * null displayer or an invisible view.
     */
    public int GetBannerVisibility(final AdsBannerDisplayer theDisplayer) {
        if (theDisplayer == null) {
            GSLogger.e("!!!! Trying to get banner's visibility while passed displayer is null");
            return 0;
        }
        if (theDisplayer != this.activeBanner) {
            GSLogger.w("!!!! Trying to get banner's visibility for non active banner");
        }
        if (theDisplayer.GetVisibility() == View.VISIBLE) {
            return 1;
        }
        return 0;
    }

    public void ShowInterstitial(String theGameSlotID, Activity theActivity, AdsDisplayerInterstitial theDisplayer, AdsDisplayInterstitialListener theListener) {
        // AdCache.reset runs before any check, so it happens even when the call is then rejected.
        this.adsCache.reset();
        if (this.activeInterstitial != null) {
            GSLogger.w("Trying to show ad while other displayer already active: " + this.activeInterstitial);
        }
        if (theDisplayer == null) {
            GSLogger.e("!!!! Trying to show interstitial while passed displayer is null");
            theListener.OnInterstitialFailed("Displayer");
            return;
        }
        // Native displayers must go through ShowNative; here the listener receives "Native".
        if (theDisplayer.IsNative()) {
            GSLogger.e("!!!! Trying to show interstitial even thou it's a Native Ad");
            theListener.OnInterstitialFailed("Native");
            return;
        }
        this.activeInterstitial = theDisplayer;
        this.activeGameSlot = theGameSlotID;
        this.lastBidder = theDisplayer.GetBidder().getName();
        theDisplayer.ShowInterstitial(this, theActivity, theListener);
        this.GetStats().OnVideoStarted(theGameSlotID, theDisplayer.GetSlot().GetID(), theDisplayer.GetBidder().getName(), theDisplayer.GetAdID(), "", theDisplayer.GetPlacement());
    }

    /**
     * Same checks as ShowInterstitial with the native test reversed; the views are passed to the
     * displayer as given.
     */
    public void ShowNative(String theGameSlotID, Activity theActivity, AdsDisplayerInterstitial theDisplayer, AdsDisplayInterstitialListener theListener, ViewGroup theIconPlace, ViewGroup theAdChoicePlace, ViewGroup theMediaPlace, List<View> theClickable) {
        this.adsCache.reset();
        if (this.activeInterstitial != null) {
            GSLogger.w("Trying to show ad while other displayer already active: " + this.activeInterstitial);
        }
        if (theDisplayer == null) {
            GSLogger.e("!!!! Trying to show native while passed displayer is null");
            theListener.OnInterstitialFailed("Displayer");
            return;
        }
        if (!theDisplayer.IsNative()) {
            GSLogger.e("!!!! Trying to show native even thou it's an interstitial");
            theListener.OnInterstitialFailed("Native");
            return;
        }
        this.activeInterstitial = theDisplayer;
        this.activeGameSlot = theGameSlotID;
        theDisplayer.ShowNative(this, theActivity, theListener, theIconPlace, theAdChoicePlace, theMediaPlace, theClickable);
        this.GetStats().OnVideoStarted(theGameSlotID, theDisplayer.GetSlot().GetID(), theDisplayer.GetBidder().getName(), theDisplayer.GetAdID(), "", theDisplayer.GetPlacement());
    }

    public void ShowVideo(String theGameSlotID, Activity theActivity, AdsDisplayer theDisplayer, AdsDisplayListener theListener, List<String> theCustom) {
        if (this.activeVideoDisplayer != null) {
            GSLogger.w("ShowVideo: trying to show video while other displayer already active: " + this.activeVideoDisplayer);
        }
        if (theDisplayer == null) {
            GSLogger.e("ShowVideo: trying to show video while passed displayer is null");
            if (theListener != null) {
                theListener.OnVideoFailed("Video is not prepared for displayer");
            }
            return;
        }
        // Marks the displayer as used, then clears the state of the shown slot and of every slot
        // that took the cached displayer, since they all pointed to the one now being shown.
        this.adsCache.onDisplayerUsed(theDisplayer);

        if (this.slotStates.containsKey(theGameSlotID)) {
            this.slotStates.remove(theGameSlotID);
        }
        for (String cachedSlotID : this.adsCache.entries) {
            if (this.slotStates.containsKey(cachedSlotID)) {
                this.slotStates.remove(cachedSlotID);
            }
        }
        // These fields are read back by DisplayerFinished when the video ends.
        this.activeVideoDisplayer = theDisplayer;
        this.activeGameSlot = theGameSlotID;
        this.customParams = theCustom;
        this.lastBidder = theDisplayer.GetBidder().getName();
        theDisplayer.ShowVideo(this, theActivity, theListener);
        this.GetStats().OnVideoStarted(theGameSlotID, theDisplayer.GetSlot().GetID(), theDisplayer.GetBidder().getName(), theDisplayer.GetAdID(), theDisplayer.GetFID(), theDisplayer.GetPlacement());
    }

    /**
     * Reports a game slot appearing on screen together with the timers' CanShow and Qualify
     * results; without a displayer the slot ID and bidder name are empty strings.
     */
    public void ShownSlot(String theGameSlotID, AdsDisplayer theDisplayer, boolean theRequested) {
        boolean canShow = this.timers.CanShow(theGameSlotID);
        boolean qualify = this.timers.Qualify(theGameSlotID);
        if (theDisplayer == null) {
            this.GetStats().OnSlotOnScreen(theGameSlotID, "", "", canShow, qualify, theRequested);
        } else {
            this.GetStats().OnSlotOnScreen(theGameSlotID, theDisplayer.GetSlot().GetID(), theDisplayer.GetBidder().getName(), canShow, qualify, theRequested);
        }
    }

    /**
     * Locks on the list, as OnInternetAvailable does while it iterates; returns this so calls can
     * be chained.
     */
    public GSAds WithIntegration(GSAdsCallbacks theIntegration) {
        synchronized (this.integrations) {
            this.integrations.add(theIntegration);
            return this;
        }
    }

    public GSAds WithSlot(AdsSlot theSlot) {
        GSLogger.d("With slot: " + theSlot);
        this.slots.add(theSlot);
        return this;
    }

    public String GetPrerollPath() {
        return this.prerollManager.getPrerollPath();
    }

    /**
     * A null listener throws in toString before it is added; the exception is only logged, so
     * nothing is added.
     */
    public void AddActivityLifecycleListener(ActivityLifecycleListener theListener) {
        try {
            GSLogger.d("GSAds: AddActivityLifecycleListener: adding new listener: " + theListener.toString());
            this.lifecycleListeners.add(theListener);
            GSLogger.d("GSAds: AddActivityLifecycleListener: now amount is: " + this.lifecycleListeners.size());
        }
        catch (Exception e) {
            GSLogger.e("GSAds: AddActivityLifecycleListener: something gone wrong during adding: " + e.getMessage());
        }
    }

    public String GetProjectID(){
        return this.projectID;
    }

    public static boolean GetConsentPersonalizedAdsAdmob(){
        return GSAds.consentAdmobEnabled;
    }

    /**
     * Only the two vendor keys are recognised, and any other key is only logged. For Meta the flag
     * is also passed to the Facebook SDK's advertiser ID collection setting.
     */
    public static void OnConsentPersonalizedAdsChangedVendor(String theVendor, boolean theConsent){
        GSLogger.d("GSConsent [ads]: OnConsentPersonalizedAdsChangedVendor: " + theVendor + ": " + String.valueOf(theConsent));
        if (theVendor.compareTo("PERSONALIZED_ADS_META") == 0) {
            GSLogger.d("GSConsent [ads]: OnConsentPersonalizedAdsChangedVendor: change Meta flag");
            FacebookSdk.setAdvertiserIDCollectionEnabled(theConsent);
            GSAds.consentMetaEnabled = theConsent;
        } else if (theVendor.compareTo("PERSONALIZED_ADS_ADMOB") == 0) {
            GSLogger.d("GSConsent [ads]: OnConsentPersonalizedAdsChangedVendor: change Admob flag");
            GSAds.consentAdmobEnabled = theConsent;
        }
    }

    @Override
    public void LoadingEnabled(boolean theLoad) {

        // One flag enables impression sending, gates loading, and is passed to each integration's
        // setTestMode. Turning it on while the services are ready replays the queued requests, as
        // OnSettingsUpdated does.
        this.serverCallbacks.setCanSend(theLoad);
        this.canLoad = theLoad;

        for (GSAdsCallbacks iter : this.integrations) {
            iter.setTestMode(theLoad);
        }

        if (this.canLoad && this.services.IsInited()) {
            synchronized (this.pendingRequests) {
                for (PendingRequest pr : this.pendingRequests) {
                    if (pr.requestListener != null) {
                        this.PrepareVideo(pr.requestListener, pr.slotID);
                    }
                    if (pr.interstitialListener != null) {
                        this.PrepareInterstitial(pr.pool, pr.interstitialListener, pr.interstitialType);
                    }
                    if (pr.bannerListener == null) continue;
                    this.PrepareBanner(pr.gameSlotID, pr.bannerListener);
                }
                this.pendingRequests.clear();
            }
        }
    }

    public BannerManager GetBannerManager() {
        return this.bannerManager;
    }

    @Override
    public void SetUserOrganic(boolean theOrganic) {
        for (GSAdsCallbacks iter : this.integrations) {
            iter.SetUserOrganic(theOrganic);
        }
    }

    /**
     * Holds only the two active states; a slot missing from slotStates is idle.
     */
    private static enum SlotState
    {
        PREPARING, PREPARED;

    }

    // a request queued until the services are initialized and loading is enabled
    private class PendingRequest {
        /**
         * slotID is used for video requests, pool and interstitialType for interstitials, and
         * gameSlotID for banners; projectID is recorded when the request is queued.
         */
        public String slotID;
        public AdsRequestListener requestListener;
        public AdsRequestInterstitialListener interstitialListener;
        public AdsBannerRequestListener bannerListener;
        public AdsInterstitialType interstitialType;
        public String pool;
        public String gameSlotID;
        public String projectID;
    }
}
