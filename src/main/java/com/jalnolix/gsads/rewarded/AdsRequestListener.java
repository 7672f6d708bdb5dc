package com.jalnolix.gsads.rewarded;

/**
 * Implemented by the app to get the result of GSAds.PrepareVideo.
 */
public interface AdsRequestListener {
	void OnRequestCompleted(AdsDisplayer theDisplayer);

	void OnRequestFailed(String theReason);
}
