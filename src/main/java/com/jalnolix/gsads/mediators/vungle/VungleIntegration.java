/*
 * Wraps the Vungle SDK: it initializes the SDK, keeps a list of floor placements, loads one ad at
 * a time and plays it. The constructor builds the placement list and starts init. On success,
 * invalid placements are dropped and resetAndLoad tries placements from the last index toward the
 * first until one loads. VungleBidder polls the state field through isPlayable(null) and getState,
 * and the play callbacks set it back to loading after each ad ends or fails. The session callbacks
 * restart loading only after NO_FILL.
 */
package com.jalnolix.gsads.mediators.vungle;

import android.app.Activity;
import android.content.Intent;

import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsads.GSAdsCallbacks;
import com.jalnolix.gsads.interstitial.AdsSlotInterstitial;
import com.jalnolix.gsads.interstitial.auctions.AdsInterstitialType;
import com.jalnolix.gsads.mediators.FloorPlacement;
import com.jalnolix.gsads.rewarded.AdsDisplayListener;
import com.jalnolix.gsads.rewarded.AdsSlot;
import com.jalnolix.gsads.rewarded.Bidder;
import com.jalnolix.gsads.state.AdsState;
import com.jalnolix.gsservices.utils.GSAsync;
import com.jalnolix.gsservices.utils.GSLogger;
import com.vungle.warren.AdConfig;
import com.vungle.warren.InitCallback;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.error.VungleException;

import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

public class VungleIntegration implements GSAdsCallbacks {

	private String appId;
	private Activity activity;
	private AdsState state;
	private AdsDisplayListener displayListener;
	private VungleDisplayer displayer;
	private GSAds ads;
	private int placementIndex;
	private boolean rewarded;
	private boolean clicked;
	private FloorPlacement loadedPlacement;
	private AdConfig adConfig;
	
	/**
	 * Ordered by sortByCountry. Loading walks it from the end, and loadedPlacement holds the entry
	 * that last loaded.
	 */
	private List<FloorPlacement> placements;
	
	public VungleIntegration(GSAds theAds, Activity theActivity, String theAppID, String thePlacementID) {
		activity = theActivity;
		appId = theAppID;
		state = AdsState.NONE;
		displayListener = null;
		ads = theAds;
		clicked = false;
		rewarded = false;
		placements = FloorPlacement.loadFloors(theAds.GetServices().GetSettings(), "VUNGLE");
		// The constructor's placement ID is appended with floor 0, so the list has at least one
		// entry before init filters it.
		placements.add(new FloorPlacement(0, thePlacementID));
		placements = FloorPlacement.sortByCountry(placements, theAds.GetUser().GetUserCountry());
		reinit();
	}
	
	@Override
	public void OnActivityResult(int theRequestCode, int theResultCode, Intent theData) {
	}

	@Override
	public void OnInternetAvailable() {
	}

	@Override
	public void OnNewSession() {
		// Reloads only after every placement has failed; an ad that is loaded or loading is left
		// alone.
		if (state == AdsState.NO_FILL) {
			scheduleLoad();
		}
	}

	@Override
	public void SetDaysSinceInstall(int theDaysSinceInstall) {
	}

	@Override
	public void SetUserCountry(String theCountry) {
		// Reorders the placement list for the new country; no reload is started.
		placements = FloorPlacement.sortByCountry(placements, theCountry);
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
	
	public void reinit() {
		GSLogger.d("Vungle: Reiniting vungle");
		Vungle.init(appId, activity.getApplicationContext(), new InitCallback() {
			
			@Override
			public void onSuccess() {
				GSLogger.d("Vungle: inited successfully");
				// Placements the SDK does not list as valid are removed through the iterator,
				// which avoids a ConcurrentModificationException while the list is being walked.
				Collection<String> valid = Vungle.getValidPlacements();
				for (ListIterator<FloorPlacement> iter = placements.listIterator(); iter.hasNext();) {
					FloorPlacement pl = iter.next();
					String id = pl.placementId;
					if (!valid.contains(id)) {
						GSLogger.d("Vungle: removing placement as it's not in a valid list: '" + id + "'");
						iter.remove();
					}
				}
				resetAndLoad();
			}
			
			@Override
			public void onError(VungleException exception) {
				GSLogger.d("Vungle: failed to init: " + exception.getMessage());
				// An init failure leaves the state at ERROR_LOAD, and neither session callback
				// reloads from that state; only the code 9 retry initializes again.
				state = AdsState.ERROR_LOAD;
				try {
					// retry init on this error code
					if (exception.getExceptionCode() == 9) reinit();
				} catch (ClassCastException ex) {
				}
			}
			
			@Override
			public void onAutoCacheAdAvailable(String placementId) {
				GSLogger.d("Vungle: onAutoCacheAdAvailable: " + placementId);
			}
		});
	}
	
	public void resetAndLoad() {
		GSLogger.d("Vungle: requesting video");
		state = AdsState.LOADING;
		// Starts at the last entry: with three placements, indexes 2, 1 and 0 are tried in that
		// order.
		placementIndex = placements.size() - 1;
		loadedPlacement = null;
		// No valid placement is left to try, as when all were removed after init.
		if (placementIndex < 0) {
			state = AdsState.NO_FILL;
			return;
		}
		loadCurrent();
	}

	public Activity getActivity() {
		return activity;
	}	
	
	public FloorPlacement getLoadedPlacement() {
		return loadedPlacement;
	}
	
	/**
	 * Returns the highest floor among the remaining placements, or 0 when the list is empty or no
	 * floor is positive; VungleBidder compares rival bids against it.
	 */
	public int getMaxFloor() {
		int result = 0;
		for (FloorPlacement placement: placements) {
			int floor = placement.floor;
			if (floor > result) result = floor;
		}
		return result;
	}
	
	public AdsState getState() {
		return state;
	}
	
	public void loadCurrent() {
		// placementIndex must be within the list; resetAndLoad and onError check this before they
		// call.
		String placement = placements.get(placementIndex).placementId;
		GSLogger.d("Vungle: trying: " + placement);
		Vungle.loadAd(placement, new LoadAdCallback() {
			
			@Override
			public void onError(String placementId, VungleException exception) {
				GSLogger.d("Vungle: onError: " + placementId + ", exception: " + ((exception != null) ? exception : "null"));
				// Each failure moves to the previous placement. After index 0 fails, the state
				// becomes NO_FILL and loading stops until a session callback or scheduleLoad
				// starts it again.
				placementIndex--;
				if (placementIndex >= 0) {
					GSLogger.d("Vungle: failed, but more slots to check: " + placementIndex);
					loadCurrent();
				} else {
					GSLogger.d("Vungle: tried all placements");
					state = AdsState.NO_FILL;
				}			
				try {
					// retry init on this error code
					if (exception.getExceptionCode() == 9) reinit();
				} catch (ClassCastException ex) {
					GSLogger.w("Vungle: exception on loading: " + ex.getLocalizedMessage());
				}
			}
			
			@Override
			public void onAdLoad(String placementId) {
				GSLogger.d("Vungle: onAdLoad " + placementId);
				// The loaded entry is looked up by the current index, not by the callback's
				// placementId; its floor becomes the minimum bid that VungleBidder reports.
				FloorPlacement placement = placements.get(placementIndex);
				GSLogger.d("Vungle: onAdLoad floor: " + ((placement != null) ? placement.floor : "null"));
				if (placement != null) {
					state = AdsState.HAS_VIDEO;
					loadedPlacement = placement;
				} else {
					state = AdsState.ERROR_LOAD;
				}
			}
		});
	}
	
	public void scheduleLoad() {
		// LOADING is set before the delay so that the NO_FILL check in OnNewSession or
		// onSessionPause does not schedule a second load in the meantime.
		state = AdsState.LOADING;
		new GSAsync(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(10);
				} catch (Exception ex) {
					
				}
				resetAndLoad();
			}
		});		
		
	}
	
	@Override
	public void onSessionPause() {
		if (state == AdsState.NO_FILL) {
			scheduleLoad();
		}
	}
	
	public void playVideo(FloorPlacement thePlacement, Activity theMainActivity, AdsDisplayListener theListener, 
			VungleDisplayer theDisplayer) {
		
		// If the video is not playable, the failure is reported at once through the same three
		// calls the play error callback uses.
		if (isPlayable(thePlacement)) {
			displayListener = theListener;
			displayer = theDisplayer;
			// Per-play flags are reset; the shown callbacks only log clicked and rewarded.
			clicked = false;
			rewarded = false;
			Vungle.playAd(thePlacement.placementId, adConfig, new PlayAdCallback() {
				
				@Override
				public void onAdStart(String placementId) {
					GSLogger.d("Vungle: onAdStart: " + placementId);
					if (displayListener != null) {
						displayListener.OnVideoStarted();
					}					
				}
				
				@Override
				public void onAdRewarded(String placementId) {
					GSLogger.d("Vungle: onAdRewarded: " + placementId);
					rewarded = true;
				}
				
				@Override
				public void onAdLeftApplication(String placementId) {
					GSLogger.d("Vungle: onAdLeftApplication: " + placementId);
				}
				
				@Override
				public void onAdEnd(String placementId, boolean wasSuccessfulView, boolean wasCallToActionClicked) {
					GSLogger.d("Vungle: onAdEnd: " + placementId + " / " + wasSuccessfulView + " / " + wasCallToActionClicked);
					// displayListener is cleared after reporting, so a later end or error callback
					// for the same play reports nothing a second time.
					if (displayListener != null) {
						if (wasSuccessfulView) {
							displayListener.OnVideoFinished();
						} else {
							displayListener.OnVideoCancelled();
						}
						ads.DisplayerFinished(displayer, wasSuccessfulView, wasCallToActionClicked);
						displayListener = null;
					}
					// After every end, successful or not, loading restarts from the last
					// placement.
					state = AdsState.INITING;
					scheduleLoad();
				}
				
				@Override
				public void onAdClick(String placementId) {
					GSLogger.d("Vungle: onAdClick: " + placementId);
					clicked = true;
				}
				
				@Override
				public void onError(String placementId, VungleException exception) {
					GSLogger.d("Vungle: onError: " + placementId + ", exception: " + ((exception != null) ? exception.getMessage() : "null"));
					if (displayListener != null) {
						displayListener.OnVideoFailed(placementId);
						ads.DisplayerFinished(displayer, false, false);
						displayListener = null;
						ads.Failed(VungleIntegration.this, "VUNGLE");
					}					
					// An error during play also starts a fresh load, whether or not a listener was
					// still attached.
					state = AdsState.ERROR_LOAD;
					scheduleLoad();
				}

				@Override
				public void onAdEnd(String placementId) {
					GSLogger.d("Vungle: onAdEnd new (no callback would be called): " + placementId + ", clicked =  " + clicked + ", rewarded = " + rewarded);
				}

				@Override
				public void creativeId(String creativeId) {
					GSLogger.d("Vungle: creativeId: " + creativeId);
				}

				@Override
				public void onAdViewed(String placementId) {
					GSLogger.d("Vungle: onAdViewed: " + placementId);
				}
			});
		} else {
			theListener.OnVideoFailed("Video is not prepared for displayer");
			ads.DisplayerFinished(theDisplayer, false, false);
			ads.Failed(VungleIntegration.this, "VUNGLE");
		}
	}

	@Override
	public String getPool() {
		// The Vungle app ID serves as the pool name.
		return appId;
	}
	
	public boolean isPlayable(FloorPlacement thePlacement) {
		// With null, this reports the integration's tracked state; with a placement, it asks the
		// SDK directly about that placement ID.
		if (thePlacement == null)
			return state == AdsState.HAS_VIDEO;
		else
			return Vungle.canPlayAd(thePlacement.placementId);
	}

	@Override
	public Bidder getRewardedDisplayer(AdsSlot theSlot, String thePool) {		
		// Creates a new bidder on each call, keyed by the slot's ID; the pool argument is not
		// used.
		return new VungleBidder(theSlot.GetID());
	}

	@Override
	public void showInterstitial(String thePool, AdsSlotInterstitial theSlot, AdsInterstitialType theType) {		
	}

	@Override
	public void setTestMode(boolean theCanLoad) {		
	}
}
