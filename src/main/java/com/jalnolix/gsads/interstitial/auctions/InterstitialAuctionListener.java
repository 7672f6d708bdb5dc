package com.jalnolix.gsads.interstitial.auctions;

/**
 * Told once when an interstitial auction ends; theWinner is null when nobody won.
 */
public interface InterstitialAuctionListener {
	void onAuctionFinished(InterstitialAuction theAuction, AuctionBid theWinner);
}
