package com.jalnolix.gsads.mediators.admob.banner;

import android.app.Activity;

import com.jalnolix.gsads.banners.AdsBannerDisplayer;
import com.jalnolix.gsads.banners.BannerManager;
import com.jalnolix.gsads.banners.BannerProvider;
import com.jalnolix.gsads.mediators.admob.AdmobIntegration;

/**
 * Creates AdMob banner displayers that all share this provider's key and manager.
 */
public class AdmobBannerBidder implements BannerProvider {
	BannerManager manager;
	AdmobIntegration integration;
	String bannerKey;
	
	public AdmobBannerBidder(BannerManager theManager, AdmobIntegration theIntegration, String theKey) {
		manager = theManager;
		integration = theIntegration;
		bannerKey = theKey;
	}
	
	@Override
	public AdsBannerDisplayer createDisplayer(Activity theActivity) {
		return new AdmobBanner(manager.getAds(), this, theActivity, bannerKey);
	}
	
	@Override
	public String getName() {
		// Used as the network name in banner stats and click events, like FB-B.
		return "ADMOB-B";
	}
}
