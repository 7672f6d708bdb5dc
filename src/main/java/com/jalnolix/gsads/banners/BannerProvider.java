package com.jalnolix.gsads.banners;

import android.app.Activity;

/**
 * A network that makes banners. getName is matched against AdsSettings.BANNER_PROVIDER.
 */
public interface BannerProvider {
	AdsBannerDisplayer createDisplayer(Activity theActivity);
	String getName();
}
