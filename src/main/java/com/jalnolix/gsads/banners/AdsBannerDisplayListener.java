package com.jalnolix.gsads.banners;

/**
 * Progress of a shown banner, implemented by the game.
 */
public interface AdsBannerDisplayListener {
	void OnBannerStarted();
	void OnBannerFinished();
	void OnBannerFailed(String theReason);
}
