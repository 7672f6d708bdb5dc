package com.jalnolix.gsads.interstitial;

import com.jalnolix.gsads.interstitial.auctions.AuctionBid;
import com.jalnolix.gsads.interstitial.auctions.InterstitialAuction;

/**
 * A network taking part in an interstitial auction. AdsSlotInterstitial.AddBidder binds it to the
 * slot; requestBid must end in one onBidResult or onBidFailed call on the auction.
 */
public interface InterstitialBidder {
	
	/** why a bidder lost the auction */
	public enum BidResultType { NO_BID, NOT_HIGHEST_BID, BID_TIMEOUT };
	
	String getName();
	
	void bindSlot(AdsSlotInterstitial theSlot);
	
	void requestBid(InterstitialAuction theAuction);
	
	AdsDisplayerInterstitial getDisplayer(AuctionBid theResult);
	
	default void onAuctionWon() {
	}
	
	void onAuctionLost(BidResultType theReason);
	
	void reset();
}
