/*
 * Holds one bidder's entry in an auction: the slot, the bid in cents, the bidder's result data and
 * whether it finished, failed or timed out, all set by the constructor.
 */
package com.jalnolix.gsads.rewarded.auction;

import com.jalnolix.gsads.rewarded.AdsSlot;
import com.jalnolix.gsads.rewarded.Bidder;

public class AuctionBid {
	public enum BidStatus {
		WAITING, FINISHED, FAILED, TIMEOUT
	}

	public Bidder bidder;
	public AdsSlot slot;
	public int cents;
	public Object resultData;
	public BidStatus status;

	public AuctionBid(Bidder theBidder, AdsSlot theSlot, int theBidAmount, Object theResultData, BidStatus theStatus) {
		slot = theSlot;
		resultData = theResultData;
		bidder = theBidder;
		cents = theBidAmount;
		status = theStatus;
	}
}
