/*
 * Bids for the Vungle network in a rewarded-ad auction and gives the winning slot to a
 * VungleDisplayer. bindSlot must run first to find the slot's VungleIntegration, because
 * requestBid, shouldSkipWait and createDisplayer all use it. requestBid either reuses a bid cached
 * in static fields or asks the bid server over HTTP. It then polls the integration until a video
 * is playable, the network reports no fill or a higher rival bid makes waiting pointless. Finally
 * it reports the bid, raised to the loaded placement's floor, or a failure to the auction.
 */
package com.jalnolix.gsads.mediators.vungle;

import com.jalnolix.gsads.GSAdsCallbacks;
import com.jalnolix.gsads.rewarded.AdsDisplayer;
import com.jalnolix.gsads.rewarded.AdsSlot;
import com.jalnolix.gsads.rewarded.Bidder;
import com.jalnolix.gsads.rewarded.WinCounter;
import com.jalnolix.gsads.rewarded.auction.Auction;
import com.jalnolix.gsads.rewarded.auction.AuctionBid;
import com.jalnolix.gsads.state.AdsState;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.utils.GSAsync;
import com.jalnolix.gsservices.utils.GSHTTPHelper;
import com.jalnolix.gsservices.utils.GSHTTPListener;
import com.jalnolix.gsservices.utils.GSLogger;

import java.util.Calendar;

import org.json.JSONObject;

public class VungleBidder extends WinCounter {

	public VungleBidder(String theSlotID) {
		super("VUNGLE");
		slotId = theSlotID;
		integration = null;
		bidId = "";
	}

	private String slotId;
	private VungleIntegration integration;
	private String bidId;
	
	@Override
	public String getBidId() {
		return bidId;
	}
	
	/**
	 * Only the day of the month, so the cache treats the same date in another month as the same
	 * day.
	 */
	@Override
	public int currentDay() {
		return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
	}
	
	@Override
	public String toString() {
		return getName();
	}
	
	@Override
	public void bindSlot(AdsSlot theSlot) {
		// If several VungleIntegrations are registered, the last one is kept; if there are none,
		// the field keeps its previous value, which is null for a new bidder.
		for (GSAdsCallbacks cIntegration : theSlot.GetAds().GetIntegrations()) {
			if (cIntegration instanceof VungleIntegration) integration = (VungleIntegration) cIntegration;
		}
		if (integration == null) {
			GSLogger.w("Can't bind vungle bidder to slot - no integration registered");
		} else {
			GSLogger.d("VungleBidder binded to slot");
		}
	}

	@Override
	public void onStart() {
	}
	
	@Override
	public void onBidLost(Bidder.BidFailureReason theReason) {
	}

	/**
	 * These fields are static, so all VungleBidder instances share one cached cent value and its
	 * day; 0 means nothing is cached.
	 */
	private static int cachedBid = 0;
	private static int lastCachedDay = -1;
  
	@Override
	public void requestBid(final Auction auction) {
		// Cleared per request, so a cached answer or a response without an id reports none.
		bidId = "";
		loadWins(integration.getActivity());
		final Bidder bidder = this;
		String country = auction.getUser().GetUserCountry();
		GSLogger.d("Requesting Vungle for " + country);
		
		final int day = currentDay();
		
		GSLogger.d("Cache try: " + cachedBid + " " + day + " " + AdsSettings.USE_WINS + " " + AdsSettings.USE_SERVER_CALLBACK);
		// The cache serves only a nonzero bid from the same day of the month, and only while both
		// USE_WINS and USE_SERVER_CALLBACK are off.
		if ((cachedBid != 0) && (day == lastCachedDay) && !AdsSettings.USE_WINS && !AdsSettings.USE_SERVER_CALLBACK) {
			GSLogger.d("Return cached value: " + cachedBid + " for date " + day);
			new GSAsync(new Runnable() {
				
				@Override
				public void run() {
					// This is the polling budget: for example, a 3000 ms base wait plus a 2 s
					// auction timeout, at 500 ms per sleep, gives (3000 + 2000) / 500 = 10 checks.
					int wait = AdsSettings.PREPARE_MAX_WAIT_VUNGLE + auction.getAuctionTimeout() * 1000;
					int waits = wait / AdsSettings.PREPARE_ONE_WAIT;
					
					while (!integration.isPlayable(null) && (waits > 0)) {
						// checking if current bid is too low
						try {
							Thread.sleep(AdsSettings.PREPARE_ONE_WAIT);
						} catch (Exception ex) {
						}
						if (integration.getState() == AdsState.NO_FILL || shouldSkipWait(auction, cachedBid)) break;
						waits--;
					}
						
					// The bid is the cached value or the loaded placement's floor, whichever is
					// higher: a cached 150 with a floor of 200 bids 200.
					int floor = cachedBid;
					if (integration.getLoadedPlacement() != null) {
						int fl = integration.getLoadedPlacement().floor;
						if (fl > floor) floor = fl;
					}
					
					if (integration.isPlayable(null)) {
						auction.onBidResult(bidder, floor, "");
					} else {
						auction.onBidFailed(bidder, "Has bid but video not prepared / " + integration.getState());
					}
					return;
				}
			});
			return;
		}
		
		String request = AdsSettings.VUNGLE_BID_URL + "app=" + slotId + "&country=" + country + "&user_id=" + auction.getUser().GetUserID() + "&wins=" + getWins();

		 
		GSLogger.d("VUNGLE URL: " + request);
		
		new GSHTTPHelper(request).MakeRequest(true, new GSHTTPListener() {
			
			@Override
			public void OnSuccess(String theResult) {
				try {
					JSONObject response = new JSONObject(theResult);
					// ecpm is scaled to cents and truncated, so 1.237 becomes 123.
					int money = (int) (response.getDouble("ecpm")*100);
					int wait = AdsSettings.PREPARE_MAX_WAIT_VUNGLE + auction.getAuctionTimeout() * 1000;
					int waits = wait / AdsSettings.PREPARE_ONE_WAIT;
					
					if (response.has("id")) bidId = response.getString("id");
					
					while (!integration.isPlayable(null) && (waits > 0)) {
						// checking if current bid is too low
						try {
							Thread.sleep(AdsSettings.PREPARE_ONE_WAIT);
						} catch (Exception ex) {
						}
						if (integration.getState() == AdsState.NO_FILL || shouldSkipWait(auction, money)) break;
						waits--;
					}
					
					if (integration.getLoadedPlacement() != null) {
						int fl = integration.getLoadedPlacement().floor;
						if (fl > money) money = fl;
					}
					
					// The floor-raised bid is cached with today's day even when the video then
					// turns out not to be playable.
					cachedBid = money;
					lastCachedDay = currentDay();
					
					if (integration.isPlayable(null)) {
						auction.onBidResult(bidder, money, "");
					} else {
						auction.onBidFailed(bidder, "Has bid but video not prepared / " + integration.getState());
					}
					return;
				} catch (Exception ex) {
					// A parse error, such as a missing ecpm key, ends in a failed bid that carries
					// the exception message.
					auction.onBidFailed(bidder, ex.getMessage());
				}
			}
			
			@Override
			public void OnError(String theReason) {
				auction.onBidFailed(bidder, theReason);
			}
		});
	}
	
	/**
	 * Stops the wait only when ADS_NETWORK_WAIT is off and the auction's best bid beats both this
	 * bid and every floor. For example, highest 300 with bid 150 and max floor 200 skips, but
	 * highest 180 does not.
	 */
	public boolean shouldSkipWait(Auction theAuction, int theBid) {
		if (AdsSettings.ADS_NETWORK_WAIT) return false;
		
		int highest = theAuction.getHighestBid();
		int floor = integration.getMaxFloor();
		if (highest > floor && highest > theBid) {
			GSLogger.d("Skipping Vungle wait: " + highest + " > " + theBid + " / " + floor);
			return true;
		}
		return false;
	}
	
	@Override
	public String getName() {
		return "VUNGLE";
	}

	@Override
	public AdsDisplayer createDisplayer(AuctionBid theBid) {
		// Passes the placement that is loaded at this moment; the displayer checks and plays that
		// placement.
		return new VungleDisplayer(integration, theBid.slot, this, integration.getLoadedPlacement());
	}
}
