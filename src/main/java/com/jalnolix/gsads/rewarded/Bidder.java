package com.jalnolix.gsads.rewarded;

import com.jalnolix.gsads.rewarded.auction.Auction;
import com.jalnolix.gsads.rewarded.auction.AuctionBid;

/**
 * One network's side of a rewarded auction. requestBid ends with exactly one call to
 * auction.onBidResult or auction.onBidFailed.
 */
public interface Bidder {
	/**
	 * The ordinal is logged as the lost reason, so the order stays.
	 */
	enum BidFailureReason {
		NO_BID, NOT_HIGHEST_BID, BID_TIMEOUT
	}

	String getName();

	/**
	 * Id of the last bid from the bid server, used as the impression id. Never null.
	 */
	String getBidId();

	void bindSlot(AdsSlot theSlot);

	void requestBid(Auction theAuction);

	AdsDisplayer createDisplayer(AuctionBid theBid);

	default void onWon() {
	}

	default void onBidLost(BidFailureReason theReason) {
	}

	default void onStart() {
	}

	default void reset() {
	}
}
