/*
 * Factory for Facebook banner displayers. Each createDisplayer call builds a new
 * FacebookBannerDisplayer that shares the manager's ads instance and this provider's placement
 * key. The name "FB-B" tags that displayer's stats and click events.
 */
package com.jalnolix.gsads.mediators.network.facebook;

import android.app.Activity;

import com.jalnolix.gsads.banners.AdsBannerDisplayer;
import com.jalnolix.gsads.banners.BannerManager;
import com.jalnolix.gsads.banners.BannerProvider;
import com.jalnolix.gsads.mediators.facebook.FacebookMediator;

public class FacebookBannerProvider implements BannerProvider
{
	// manager features 
	BannerManager manager;
	// mediator integration 
	FacebookMediator integration; 
	String bannerKey; 
	
	public FacebookBannerProvider(BannerManager theManager, FacebookMediator theIntegration, String theKey)
	{
		manager = theManager;
		integration = theIntegration;
		bannerKey = theKey;
	}

	@Override
	public AdsBannerDisplayer createDisplayer(Activity theActivity) 
	{
		// A new displayer per call, so each holds its own AdView and load state.
		return new FacebookBannerDisplayer(manager.getAds(), this, theActivity, bannerKey);
	}

	@Override
	public String getName() 
	{
		return "FB-B";
	}

}
