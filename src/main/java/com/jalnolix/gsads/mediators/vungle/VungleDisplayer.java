/*
 * Shows the Vungle video for a won bid, tied to the placement that was loaded when the bidder
 * created this displayer. Readiness checks ask the SDK about that placement alone. ShowVideo
 * records the win and passes playback to VungleIntegration.playVideo, whose callbacks report the
 * outcome to the listener and to GSAds.
 */
package com.jalnolix.gsads.mediators.vungle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsads.RequestCallback;
import com.jalnolix.gsads.mediators.FloorPlacement;
import com.jalnolix.gsads.rewarded.AdsDisplayListener;
import com.jalnolix.gsads.rewarded.AdsDisplayer;
import com.jalnolix.gsads.rewarded.AdsSlot;
import com.jalnolix.gsads.rewarded.Bidder;
import com.jalnolix.gsservices.utils.GSLogger;

public class VungleDisplayer implements AdsDisplayer {

	private VungleIntegration integration;
	private VungleBidder bidder;
	private AdsSlot slot;
	private AdsDisplayListener listener;
	private GSAds ads;
	private FloorPlacement placement;
	
	public VungleDisplayer(VungleIntegration theIntegration, AdsSlot theSlot, Bidder theBidder, FloorPlacement thePlacement) {
		integration = theIntegration;
		slot = theSlot;
		// Throws ClassCastException for any bidder that is not a VungleBidder.
		bidder = (VungleBidder) theBidder;
		placement = thePlacement;
	}
	
	@Override
	public String GetAdID() {
		return "";
	}

	@Override
	public String GetFID() {
		return "";
	}

	@Override
	public boolean IsOutofTime() {
		return false;
	}

	@Override
	public Bidder GetBidder() {
		return bidder;
	}

	@Override
	public String GetPlacement() {
		return placement.placementId;
	}

	@Override
	public AdsSlot GetSlot() {
		return slot;
	}

	@Override
	public boolean IsVideoPrepared() {	
		// Unlike isPlayable(null), this asks the SDK whether this specific placement can play,
		// instead of reading the integration's tracked state.
		return integration.isPlayable(placement);
	}

	@Override
	public void OnActivityResult(int theRequestCode, int theResultCode, Intent theData) {
	}

	@Override
	public void RequestVideo(Context theContext, RequestCallback theListener) {
		if (integration.isPlayable(placement)) {
			theListener.OnRequestCompleted();
		} else {
			theListener.OnRequestFailed("Video is not prepared for displayer");
		}
	}

	@Override
	public void ShowVideo(GSAds theAds, Activity theMainActivity, AdsDisplayListener theListener) {
		try {
			// The win is recorded before playback starts, so it counts even if playVideo then
			// fails.
			bidder.recordWin(theMainActivity);
			listener = theListener;
			ads = theAds;
			integration.playVideo(placement, theMainActivity, theListener, this);
		} catch (Exception ex) {
			// The failure is reported to the listener, then to the GSAds displayer bookkeeping,
			// then to the network failure handler.
			GSLogger.d("Failed to show vungle: " + ex.getMessage());
			listener.OnVideoFailed(ex.getMessage());
			ads.DisplayerFinished(this, false, false);
			ads.Failed(integration, "VUNGLE");
		}
	}
}
