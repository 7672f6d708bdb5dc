/*
 * One bidder's entry in an interstitial auction: the slot, the offered cents, opaque data returned
 * by the bidder and whether the bid finished, failed or timed out; entries made for failed and
 * timed-out bids carry zero cents.
 */
package com.jalnolix.gsads.interstitial.auctions;

import com.jalnolix.gsads.interstitial.AdsSlotInterstitial;
import com.jalnolix.gsads.interstitial.InterstitialBidder;

public class AuctionBid {
	public AdsSlotInterstitial slot;
	
	public Object resultData;
	
	public int cents;
	
	public InterstitialBidder bidder;

	public enum BidState { WAITING, FINISHED, FAILED, TIMEOUT };
	
	public BidState state;
	
	public AuctionBid(InterstitialBidder theBidder, AdsSlotInterstitial theSlot, int theCents, Object theResultData, BidState theState) {
		slot = theSlot;
		resultData = theResultData;
		bidder = theBidder;
		cents = theCents;
		state = theState;
	}

}
