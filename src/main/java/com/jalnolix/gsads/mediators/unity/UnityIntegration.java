/*
 * Connects the Unity Ads SDK to the ads framework. The constructor builds the floor placements
 * (configured floors plus the zone id at floor 0, sorted by country), initialises the SDK and,
 * once init completes, loads the zone id. Load callbacks mark matching placements ready and set
 * status. showVideo marks the shown id not ready, remembers the displayer and starts the show; the
 * show callbacks notify that displayer and reload. Bidders read isAdReady, getBestPlacement,
 * getMaxPrice and getStatus from this shared state.
 */
package com.jalnolix.gsads.mediators.unity;

import android.app.Activity;
import android.content.Intent;

import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsads.GSAdsCallbacks;
import com.jalnolix.gsads.interstitial.AdsSlotInterstitial;
import com.jalnolix.gsads.interstitial.auctions.AdsInterstitialType;
import com.jalnolix.gsads.mediators.FloorPlacement;
import com.jalnolix.gsads.rewarded.AdsSlot;
import com.jalnolix.gsads.rewarded.Bidder;
import com.jalnolix.gsads.state.AdsState;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.utils.GSLogger;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;

import java.util.List;

public class UnityIntegration implements GSAdsCallbacks {

    /**
     * main application activity; replaced by the activity passed to showVideo
     */
    private Activity activity;

    /**
     * Each entry has a floor price and a ready flag; only the load callback and showVideo change
     * the flags.
     */
    private List<FloorPlacement> placements;

    private String gameId;

    /**
     * if currently running video one - then it shows link to current displayer
     * - else null *
     */
    private UnityDisplayer currentDisplayer;

    /**
     * Reset at each show, set by the click callback, and passed to notifyFinished when a show
     * completes.
     */
    private boolean wasClicked;

    /**
     * current load state of unity placements, used to show status only
     */
    private AdsState status;

    public UnityIntegration(GSAds ads, Activity theActivity, String theGameID, String theZoneID) {
        activity = theActivity;
        gameId = theGameID;
        currentDisplayer = null;
        wasClicked = false;

        status = AdsState.INITING;

        // initializing plugin
        placements = FloorPlacement.loadFloors(ads.GetServices().GetSettings(), "UNITY");
        // The zone id gets floor 0, so the id that is actually loaded always has an entry the load
        // callback can mark ready.
        placements.add(new FloorPlacement(0, theZoneID));
        String country = ads.GetUser().GetUserCountry();
        // Reassigned because sortByCountry returns the ordered list; the order decides ties in
        // getBestPlacement.
        placements = FloorPlacement.sortByCountry(placements, country);

        // Replaces the field default; every load call here uses this one id.
        placementId = theZoneID;

        boolean isTestSession = false;
        // Test mode is on only when IS_TEST is exactly 1.
        if (AdsSettings.IS_TEST == 1) isTestSession = true;

        GSLogger.d("UnityAdsIntegration: initing Unity Ads (test mode: " + isTestSession + ")");

        UnityAds.initialize(activity.getApplicationContext(), gameId, isTestSession,
                                new IUnityAdsInitializationListener() {
                                    @Override
                                    public void onInitializationComplete() {
                                        GSLogger.d("UnityAdsIntegration: onInitializationComplete");
                                        UnityAds.load(placementId, loadListener);
                                    }

                                    @Override
                                    public void onInitializationFailed(UnityAds.UnityAdsInitializationError anError,
                                            String aMessage) {
                                        GSLogger.d("UnityAdsIntegration: onInitializationFailed: " + anError.toString()
                                                + ", " + aMessage);
                                        // No load is started after a failed init, so no placement
                                        // becomes ready and isAdReady stays false.
                                        status = AdsState.FAILED_TO_INIT;
                                    }
                                });

        loadListener = new IUnityAdsLoadListener() {

            @Override
            public void onUnityAdsAdLoaded(String thePlacementId) {
                GSLogger.d("UnityAdsIntegration: onUnityAdsAdLoaded: " + thePlacementId);
                // Several entries can share one id, for example a configured floor of 150 and the
                // zone entry of 0 both named the same; all of them become ready.
                for (FloorPlacement fl : placements) {
                    if (fl.placementId.equals(thePlacementId)) {
                        fl.setReady(true);
                    }
                }
                // ERROR_LOAD here means the loaded id matched no entry, since any match was just
                // set ready.
                if (hasReadyPlacement()) {
                    status = AdsState.HAS_VIDEO;
                } else {
                    status = AdsState.ERROR_LOAD;
                }

            }

            @Override
            public void onUnityAdsFailedToLoad(String thePlacementId, UnityAds.UnityAdsLoadError theError, String theMessage) {
                GSLogger.d("UnityAdsIntegration: onUnityAdsFailedToLoad: " + thePlacementId + " / " + theMessage);
                // NO_FILL is kept separate because the bidder's wait loop stops early on it.
                if (theError == UnityAds.UnityAdsLoadError.NO_FILL) {
                    status = AdsState.NO_FILL;
                } else {
                    status = AdsState.ERROR_LOAD;
                }
            }
        };

        // showing the ads listener
        showListener = new IUnityAdsShowListener() {

            @Override
            public void onUnityAdsShowClick(String thePlacementId) {
                GSLogger.d("UnityAdsIntegration: onUnityAdsShowClick: " + thePlacementId);
                wasClicked = true;
            }

            @Override
            public void onUnityAdsShowComplete(String thePlacementId, UnityAds.UnityAdsShowCompletionState theState) 
            {
                GSLogger.d("UnityAdsIntegration: onUnityAdsShowComplete: " + thePlacementId + ", state = "
                               + theState);

                // The displayer is null when no show was started through showVideo, or after
                // showVideo's own failure path cleared it.
                if (currentDisplayer != null) 
                {
                	// Only COMPLETED counts as finished; every other completion state is reported
                	// as a cancel.
                	if (theState == UnityAds.UnityAdsShowCompletionState.COMPLETED) 
                	{
                		GSLogger.d("UnityAdsIntegration: onUnityAdsShowComplete: completed");

                		currentDisplayer.notifyFinished(wasClicked);
                	} 
                	else 
                	{
                		GSLogger.d("UnityAdsIntegration: onUnityAdsShowComplete: skipped");

                		currentDisplayer.notifyCancelled();
                	}
                } 
                else 
                {
                	GSLogger.d("UnityAdsIntegration: onUnityAdsShowComplete: finished without displayer, do nothing");
                }

				// Reloads because showVideo cleared the ready flags of this id; the next load
				// callback sets them again.
				UnityAds.load(placementId, loadListener);
            }

            @Override
            public void onUnityAdsShowFailure(String thePlacementId, UnityAds.UnityAdsShowError theError, String theMessage) {
                GSLogger.d("UnityAdsIntegration: onUnityAdsShowFailure: " + thePlacementId + ", error = "
                               + theError.toString() + ", message = " + theMessage);

                if (currentDisplayer != null) 
                {
                	// The displayer gets the SDK's message as its failure reason, then a reload
                	// follows as after a completed show.
                	currentDisplayer.notifyFailed(theMessage);
                } 
                else 
                {
                	GSLogger.d("UnityAdsIntegration: onUnityAdsShowFailure: finished without displayer, do nothing");
                }
                
				UnityAds.load(placementId, loadListener);
            }

            @Override
            public void onUnityAdsShowStart(String thePlacementId) {
                GSLogger.d("UnityAdsIntegration: onUnityAdsShowStart: " + thePlacementId);
            }

        };

    }

    /**
     * order placements by user country
     */
    @Override
    public void SetUserCountry(String theCountry) {
        // Only the order changes, which matters when ready placements tie on floor.
        placements = FloorPlacement.sortByCountry(placements, theCountry);
    }

    /**
     * reflects current state
     **/
    public AdsState getStatus() {
        return status;
    }

    private IUnityAdsLoadListener loadListener;
    private IUnityAdsShowListener showListener;
    private String placementId = "rewardedVideo";

    // ------------------------ FLOORS CORE FUNCTIONALITY
    // -----------------------------------

    public boolean hasReadyPlacement() {
        // True as soon as any placement, in list order, is ready.
        for (FloorPlacement fl : placements) {
            if (fl.isReady()) {
                return true;
            }
        }
        return false;
    }

    /**
     * simple is prepared checker - have any active placement
     */
    public boolean isAdReady() {
        return hasReadyPlacement();
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * get maximum price among all placements (for correct bid generation and
     * wait avoidance)
     */
    public int getMaxPrice() {
        // Considers all placements, ready or not, from a start of 0; for example, floors 0, 120
        // and 300 give 300.
        int cMax = 0;
        for (FloorPlacement placement : placements) {
            if (placement.floor > cMax) {
                cMax = placement.floor;
            }
        }

        return cMax;
    }

    /**
     * returns the ready placement with the highest floor
     */
    public FloorPlacement getBestPlacement() {
        // Returns null when none is ready. Among equal floors the earlier entry wins, because only
        // a strictly higher floor replaces it; ready floors 120 and 300 give the 300 one.
        FloorPlacement best = null;

        for (FloorPlacement floor : placements) {
            if (floor.isReady()) {
                if (best == null) {
                    best = floor;
                    continue;
                }

                // get max of two
                if (best.floor < floor.floor) {
                    best = floor;
                }
            }
        }

        return best;
    }

    // ------------------ SHOWING VIDEO -----------------------------

    @Override
    public void OnActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void OnInternetAvailable() {
    }

    /** notify unity about show commands */
    public void showVideo(Activity theMainActivity, UnityDisplayer theDisplayer, FloorPlacement thePlacement) {
        // Stored before the try so the catch can notify this displayer.
        currentDisplayer = theDisplayer;
        activity = theMainActivity;
        wasClicked = false;

    	try
    	{
    		GSLogger.d("UnityAdsIntegration: ShowVideo: placement = " + thePlacement.placementId);
    		// A shown ad is used up: placements of its id are ready again only once the reload loads.
    		for (FloorPlacement fl : placements) {
    			// Every entry with the shown id is cleared, since they all refer to the same
    			// loaded ad.
    			if (fl.placementId.equals(thePlacement.placementId)) fl.setReady(false);
    		}
    		// A null placement throws on the log line above, which lands in the catch with "No
    		// placement".
    		UnityAds.show(theMainActivity, thePlacement.placementId, showListener);
    	}
    	catch (Exception e)
    	{
    		currentDisplayer.notifyFailed("No placement");
    		// Cleared so later SDK callbacks for this show do not notify the displayer a second
    		// time.
    		currentDisplayer = null;
    	}
    }

    @Override
    public void OnNewSession() {
    }

    @Override
    public void SetDaysSinceInstall(int theDaysSinceInstall) {

    }

    @Override
    public void SetUserID(String theUserID) {
    }

    @Override
    public void SetUserIap(boolean theIap) {
    }

    @Override
    public void SetUserOrganic(boolean theOrganic) {
    }

    @Override
    public void setTestMode(boolean theCanLoad) {
    }

    @Override
    public String getPool() {
        return "";
    }

    /**
     * A fresh bidder per request, keyed by slot id; it finds this integration in bindSlot.
     */
    @Override
    public Bidder getRewardedDisplayer(AdsSlot theSlot, String thePool) {
        // returns fresh bidder for this slot
        return new UnityBidder(theSlot.GetID());
    }

    @Override
    public void showInterstitial(String thePool, AdsSlotInterstitial theSlot, AdsInterstitialType theType) {
        // interstitials are not handled by this integration
    }

    public boolean isOutOfTime() {
        // Always false, so UnityDisplayer.IsOutofTime never reports a timeout.
        return false;
    }

    @Override
    public void onSessionPause() {
    }
}
