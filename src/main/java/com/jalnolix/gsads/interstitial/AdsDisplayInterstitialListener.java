package com.jalnolix.gsads.interstitial;

/**
 * Progress of a shown interstitial or native ad, implemented by the game.
 */
public interface AdsDisplayInterstitialListener {
	void OnInterstitialStarted();
	void OnInterstitialFinished();
	void OnInterstitialFailed(String theReason);
}
