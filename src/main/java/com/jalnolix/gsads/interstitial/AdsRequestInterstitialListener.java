package com.jalnolix.gsads.interstitial;

/**
 * Result of GSAds.PrepareInterstitial, implemented by the game.
 */
public interface AdsRequestInterstitialListener {
	void OnRequestCompleted(AdsDisplayerInterstitial theDisplayer);
	void OnRequestFailed(String theReason);
}
