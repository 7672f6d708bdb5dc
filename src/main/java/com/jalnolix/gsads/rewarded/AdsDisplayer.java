/*
 * Interface for what a Bidder's createDisplayer returns for a winning AuctionBid; GetSlot,
 * GetPlacement and GetBidder lead back to the slot and bidder behind it.
 */
package com.jalnolix.gsads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsads.RequestCallback;

/**
 * Prepares and shows one rewarded video. ShowVideo ends in ads.DisplayerFinished.
 */
public interface AdsDisplayer {
	String GetAdID();

	String GetFID();

	boolean IsVideoPrepared();

	boolean IsOutofTime();

	AdsSlot GetSlot();

	String GetPlacement();

	Bidder GetBidder();

	void OnActivityResult(int theRequestCode, int theResultCode, Intent theData);

	void RequestVideo(Context theContext, RequestCallback theListener);

	void ShowVideo(GSAds theAds, Activity theActivity, AdsDisplayListener theListener);
}
