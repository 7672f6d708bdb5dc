package com.jalnolix.gsads.banners;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * One banner of a provider: load, then show in a container, hide to detach it.
 */
public interface AdsBannerDisplayer {
	void LoadBanner(String theGameSlot, AdsBannerRequestListener theListener);
	void ShowBanner(ViewGroup theParent, AdsBannerDisplayListener theListener);
	void HideBanner();
	void SetBannerVisibility(int theViewVisibility);
	// View.VISIBLE while there is no view
	int GetVisibility();
	// in pixels
	int GetHeight(Activity theActivity);
	int GetWidth(Activity theActivity);
}
