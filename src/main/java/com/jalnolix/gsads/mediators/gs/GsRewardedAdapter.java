/*
 * Adapts the in-house bid loader to the Bidder interface used by an auction. bindSlot must run
 * before requestBid, because it picks the GSIntegration from the slot's integrations. requestBid
 * stores the auction so onWon and onBidLost can log through it later. A bid from the loader is
 * only reported after the integration's cache says it is ready, polling until a wait budget runs
 * out, and the impression and promo ids it carries are kept for the displayer. createDisplayer
 * sends http or https results to a URL displayer and everything else to a cached-video displayer.
 */
package com.jalnolix.gsads.mediators.gs;

import com.jalnolix.gsads.GSAdsCallbacks;
import com.jalnolix.gsads.rewarded.AdsDisplayer;
import com.jalnolix.gsads.rewarded.AdsSlot;
import com.jalnolix.gsads.rewarded.Bidder;
import com.jalnolix.gsads.rewarded.auction.Auction;
import com.jalnolix.gsads.rewarded.auction.AuctionBid;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.utils.GSAsync;

public class GsRewardedAdapter implements Bidder {
	private Auction listener;
	private String slotId;
	private GSIntegration integration;
	private String impressionId;
	private String promoId;
	private boolean bidLoaded;
	private boolean videoReady;
	private int wins = 0;
	private int shows = 0;

	public void setPromoId(String thePromoID) {
		promoId = thePromoID;
	}

	/**
	 * Getter for impression ID.
	 * @return Impression ID
	 */
	@Override
	public String getBidId() {
		return impressionId;
	}

	@Override
	public String toString() {
		return getName();
	}

	public GsRewardedAdapter(String theSlotID) {
		slotId = theSlotID;		
		impressionId = "";
		promoId = "";
	}

	/**
	 * Setter for slot.
	 * @param theSlot Slot to use
	 */
	@Override
	public void bindSlot(AdsSlot theSlot) {
		// When several integrations are GSIntegration instances, the last one in the list is kept;
		// when none are, the field keeps its previous value.
		for (GSAdsCallbacks aCallback : theSlot.GetAds().GetIntegrations()) {
			if (aCallback instanceof GSIntegration) {
				integration = (GSIntegration)aCallback;
			}
		}
	}

	/**
	 * Type getter.
	 * @return Type
	 */
	@Override
	public String getName() {
		return AdsSettings.GS_BIDDER_TYPE;
	}

	/**
	 * Request bid for this ad provider.
	 * @param theListener The result callback
	 */
	@Override
	public void requestBid(final Auction theListener) {
		listener = theListener;

		// If the timer gate is on and the placement cannot show yet, the failure is reported from
		// a background task after a 500 ms sleep, not inside this call.
		if (AdsSettings.GS_TIMER_USED && !integration.getAds().GetTimers().CanShow(AdsSettings.GS_TIMER_PLACEMENT)) {
			final GsRewardedAdapter that = this; 
			new GSAsync(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(500);
					} catch (Exception e) {
						
					}
					theListener.onBidFailed(that, "Timeout not passed");
				}
			});
			return;
		}

		final GsRewardedAdapter that = this; 

		integration.getCache().getBidLoader().requestBid(new BidCallback() {
			@Override
			public void onBid(int theCents, String theReqID, String theImpressionID, String thePromoID) {
				// The wait budget is counted in poll steps: the maximum wait plus the auction
				// timeout converted from seconds to ms, divided by one step. For example, with a
				// maximum of 2000, a timeout of 3 and a step of 500, (2000 + 3000) / 500 gives 10
				// polls.
				int aMaxCount = (AdsSettings.PREPARE_MAX_WAIT_GS + theListener.getAuctionTimeout() * 1000) / AdsSettings.PREPARE_ONE_WAIT;
				
				while (!integration.getCache().isReady() && aMaxCount > 0) {
					try {
						Thread.sleep(AdsSettings.PREPARE_ONE_WAIT);
					} catch (Exception e) {
						
					}
					--aMaxCount;
				}
				// The ids are stored whether or not the cache became ready, so a later failed bid
				// still leaves the latest impression and promo ids.
				setImpressionId(theImpressionID);
				setPromoId(thePromoID);
				
				// Readiness is checked again because the loop also ends when the budget reaches
				// zero.
				if (integration.getCache().isReady()) {
					theListener.onBidResult(that, theCents, theReqID);
				} else {
					theListener.onBidFailed(that, "Has bid but video not prepared");
				}
			}
			
			@Override
			public void onBidFailed(String theReason) {
				theListener.onBidFailed(that, theReason);
			}
		});
	}

	public void setImpressionId(String theImpressionID) {
		impressionId = theImpressionID;
	}

	@Override
	public void onWon() {
		integration.getCache().getBidLoader().recordWin();

		// The fifth argument marks a win with 1 and the reason with 0; onBidLost logs 0 and the
		// reason's ordinal instead. Both need requestBid to have set listener first.
		listener.getAds().OnLogGIResult(
			(bidLoaded) ? 1 : 0, 
			(videoReady) ? 1 : 0, 
			wins,
			shows,
			1,
			0
		);
	}

	@Override
	public void onBidLost(BidFailureReason theReason) {
		listener.getAds().OnLogGIResult(
			(bidLoaded) ? 1 : 0, 
			(videoReady) ? 1 : 0, 
			wins,
			shows,
			0,
			theReason.ordinal()
		);
	}


	/**
	 * Create ads displayer for a result.
	 * @param theResult The result to show
	 * @return The displayer
	 */
	@Override
	public AdsDisplayer createDisplayer(AuctionBid theResult) {
		String aURL = theResult.resultData.toString();

		if (aURL.startsWith("http://") || aURL.startsWith("https://")) {
				return new UrlAdDisplayer(integration, aURL, theResult.slot, this, promoId);
		}

		return new CachedVideoDisplayer(slotId, aURL, theResult.slot, this, integration);
	}
}
