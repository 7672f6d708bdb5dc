/*
 * Keeps the registered banner providers and one container view that banners are placed in.
 * getBannerDisplayer picks a provider again on each call by matching provider names against
 * AdsSettings.BANNER_PROVIDER, then has it build a displayer for the activity, or returns null
 * when no name matches. getBannerView adds a hidden RelativeLayout to the activity's content once,
 * shows it, and gives it TOP or BOTTOM gravity. The container is reused on later calls, so it
 * stays in the activity it was first created for.
 */
package com.jalnolix.gsads.banners;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.utils.GSLogger;

import java.util.LinkedList;
import java.util.List;

public class BannerManager {
	
	private GSAds ads;

	private List<BannerProvider> providers;
	
	private BannerProvider selectedProvider;
	
	/**
	 * Null until the first getBannerView call, then reused for every later call.
	 */
	private ViewGroup bannerView;
	
	public BannerManager(GSAds theAds) {
		ads = theAds;
		providers = new LinkedList<BannerProvider>();		
	}
	
	public AdsBannerDisplayer getBannerDisplayer(Activity theActivity) {		
		// Selection runs on every call, so a provider added or a setting changed since the last
		// call takes effect here; hasSelectedProvider reports the outcome of the latest selection.
		selectProvider();		
		if (selectedProvider == null) {
			GSLogger.d("Failed to find banner provider: " + AdsSettings.BANNER_PROVIDER);
			return null;
		}
		return selectedProvider.createDisplayer(theActivity);
		
	}
	
	public GSAds getAds() {
		return ads;
	}
	
	public boolean hasSelectedProvider() {
		return (selectedProvider != null);
	}
	
	public boolean hasProviders() {
		return !providers.isEmpty();
	}
	
	// Creates the hidden banner container on first use, then makes it visible
	private void ensureContainer(final Activity theActivity) {
		if (bannerView == null) {
			RelativeLayout container = new RelativeLayout(theActivity);
			container.setVisibility(View.GONE);
			ViewGroup.LayoutParams layoutParams = new WindowManager.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			theActivity.addContentView(container, layoutParams);
			bannerView = container;
		}
		bannerView.setVisibility(View.VISIBLE);		
	}
	
	// Picks the provider whose name matches the configured one (last match wins)
	private void selectProvider() {
		String curr = AdsSettings.BANNER_PROVIDER;
		// Cleared first so that a failed match leaves null rather than the provider chosen by an
		// earlier call.
		selectedProvider = null;
		for (BannerProvider p: providers) {
			if (curr.equals(p.getName())) {
				selectedProvider = p;
			}
		}
	}
	
	public void addProvider(BannerProvider theProvider) {
		providers.add(theProvider);
		GSLogger.d("New banner provider: " + theProvider.getName());
	}

	public ViewGroup getBannerView(Activity theActivity, AdsBannerEnum theGravityVertical) {
		ensureContainer(theActivity);
		// These params replace whatever params the container had, so each call sets its placement
		// anew.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		
		if (theGravityVertical == AdsBannerEnum.TOP) {
			lp.gravity = Gravity.TOP;
		} else
		if (theGravityVertical == AdsBannerEnum.BOTTOM) {
			lp.gravity = Gravity.BOTTOM;
		} else {
			GSLogger.e("AdsBannerManager: GetBannerView: unhandled gravity param (would use default bottom): " + theGravityVertical);
			lp.gravity = Gravity.BOTTOM;
		}
		
		bannerView.setLayoutParams(lp);
		return bannerView;
	}


}
