package com.jalnolix.gsads.banners;

/**
 * Result of GSAds.PrepareBanner, implemented by the game.
 */
public interface AdsBannerRequestListener {
	void OnRequestCompleted(AdsBannerDisplayer theDisplayer);
	void OnRequestFailed(String theReason);
}
