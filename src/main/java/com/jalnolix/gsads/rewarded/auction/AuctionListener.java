package com.jalnolix.gsads.rewarded.auction;

/**
 * Told once when an auction ends. theWinner is null when there is no winner.
 */
public interface AuctionListener {
	void onAuctionFinished(Auction theAuction, AuctionBid theWinner);
}
