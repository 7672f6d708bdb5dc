/*
 * Keeps one interstitial ad for a pool and key, and moves it through idle, loading and loaded
 * states held in the loaded and loading flags. loadInterstitial starts an SDK load on the UI
 * thread only from the idle state. LoadCallback stores the returned ad, attaches a ShowCallback
 * and marks it loaded. showInterstitial records the listener and displayer and then shows the ad
 * on the UI thread. ShowCallback reports start, failure or dismissal to that listener and to
 * GSAds, and a dismissal starts the next load with the same activity.
 */
package com.jalnolix.gsads.mediators.admob;

import android.app.Activity;

import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsads.interstitial.AdsDisplayInterstitialListener;
import com.jalnolix.gsservices.utils.GSLogger;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class InterstitialMediator {
	//////////////////////////////////////////////////////////////////////////////////////////////////
	// State
	//////////////////////////////////////////////////////////////////////////////////////////////////
	InterstitialAd interstitialAd;
	/**
	 * True from a successful load until showInterstitial's posted runnable calls show.
	 */
	boolean loaded;
	/**
	 * Set before the load is posted and cleared by either load callback, so at most one request is
	 * pending at a time.
	 */
	boolean loading;
	/**
	 * Set by showInterstitial and set back to null after a dismissal or a show failure; every
	 * ShowCallback method reports only while it is non-null.
	 */
	AdsDisplayInterstitialListener listener;
	/**
	 * Written only by onAdFailedToLoad and not reset by a later successful load.
	 */
	String lastError;
	/**
	 * Passed back to GSAds.DisplayerInterstitialFinished so it can tell which displayer ended.
	 */
	AdmobInterstitialDisplayer displayer;
	private String pool;
	GSAds ads;
	private String interstitialKey;
	//////////////////////////////////////////////////////////////////////////////////////////////////
	// APIs
	//////////////////////////////////////////////////////////////////////////////////////////////////
	
	public InterstitialMediator(final String thePool, final GSAds theAds, final String theInterstitialKey) {
		pool = thePool;
		ads = theAds;
		interstitialKey = theInterstitialKey;
		loaded = false;
		loading = false;
	}
	
	public boolean isLoaded() {
		return loaded;
	}
	
	/**
	 * loadInterstitial starts only from this state, so a call made while a request is pending or
	 * an ad is waiting to be shown is ignored.
	 */
	public boolean isIdle() {
		return !loaded && !loading;
	}
	
	public String getInterstitialKey() {
		return interstitialKey;
	}
	
	public String getPool() {
		return pool;
	}
	
	public boolean isLoading() {
		return loading;
	}
	
	public String getLastError() {
		return lastError;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////
	// Loading
	//////////////////////////////////////////////////////////////////////////////////////////////////
	
	class LoadCallback extends InterstitialAdLoadCallback {
		/**
		 * The activity is kept so that ShowCallback can reload with it after a dismissal.
		 */
		final InterstitialMediator mediator;
		final Activity activity;
		
		LoadCallback(final InterstitialMediator mediator, final Activity activity) {
			super();
			this.mediator = mediator;
			this.activity = activity;
		}
		
		@Override
		public void onAdLoaded(InterstitialAd theInterstitialAd) {
			GSLogger.d("onAdLoaded");
			mediator.interstitialAd = theInterstitialAd;
			// The callback is attached before loaded becomes true, so an ad that is reported as
			// loaded already has its show callbacks.
			mediator.interstitialAd.setFullScreenContentCallback(new ShowCallback(this));
			mediator.loaded = true;
			mediator.loading  = false;
		}
		
		class ShowCallback extends FullScreenContentCallback {
			final LoadCallback loadCallback;
			
			ShowCallback(final LoadCallback loadCallback) {
				super();
				this.loadCallback = loadCallback;
			}
			
			@Override
			public void onAdDismissedFullScreenContent() {
				GSLogger.d("onAdDismissedFullScreenContent");
				// Dismissal reports finished once and clears the listener. The reload then passes
				// isIdle, because show cleared loaded and both load callbacks cleared loading.
				if (loadCallback.mediator.listener != null) {
					loadCallback.mediator.listener.OnInterstitialFinished();
					loadCallback.mediator.listener = null;
				}
				loadCallback.mediator.loadInterstitial(loadCallback.activity);
			}
			
			@Override
			public void onAdFailedToShowFullScreenContent(AdError adError) {
				GSLogger.d("onAdFailedToShowFullScreenContent");
				if (loadCallback.mediator.listener != null) {
					loadCallback.mediator.listener.OnInterstitialFailed(adError.getMessage());
					// The second argument is false here and true in onAdShowedFullScreenContent,
					// so GSAds learns whether the display actually started.
					loadCallback.mediator.ads.DisplayerInterstitialFinished(loadCallback.mediator.displayer, false, false);
					loadCallback.mediator.listener = null;
				}
			}
			
			@Override
			public void onAdShowedFullScreenContent() {
				GSLogger.d("onAdShowedFullScreenContent");
				if (loadCallback.mediator.listener != null) {
					loadCallback.mediator.listener.OnInterstitialStarted();
					// The listener is kept here, so the later dismissal or failure callback can
					// still reach it.
					loadCallback.mediator.ads.DisplayerInterstitialFinished(loadCallback.mediator.displayer, true, false);
				}
			}
		}
		
		@Override
		public void onAdFailedToLoad(LoadAdError theLoadAdError) {
			// Map the AdMob error code to a readable description
			mediator.lastError = "UNKNOWN";
			// Codes outside the four handled below leave "UNKNOWN" in lastError and "unknown" in
			// the log.
			String description = "unknown";
			if (theLoadAdError.getCode() == AdRequest.ERROR_CODE_INTERNAL_ERROR) {
				mediator.lastError = "AdRequest.ERROR_CODE_INTERNAL_ERROR";
				description = "AdRequest.ERROR_CODE_INTERNAL_ERROR - Something happened internally; for instance, an invalid response was received from the ad server";
			} else if (theLoadAdError.getCode() == AdRequest.ERROR_CODE_INVALID_REQUEST) {
				mediator.lastError = "AdRequest.ERROR_CODE_INVALID_REQUEST";
				description = "AdRequest.ERROR_CODE_INVALID_REQUEST - The ad request was invalid; for instance, the ad unit ID was incorrect";
			} else if (theLoadAdError.getCode() == AdRequest.ERROR_CODE_NETWORK_ERROR) {
				mediator.lastError = "AdRequest.ERROR_CODE_NETWORK_ERROR";
				description = "AdRequest.ERROR_CODE_NETWORK_ERROR - The ad request was unsuccessful due to network connectivity";
			} else if (theLoadAdError.getCode() == AdRequest.ERROR_CODE_NO_FILL) {
				mediator.lastError = "AdRequest.ERROR_CODE_NO_FILL";
				description = "AdRequest.ERROR_CODE_NO_FILL - The ad request was successful, but no ad was returned due to lack of ad inventory";
			}
			GSLogger.d("onAdFailedToLoad: " + theLoadAdError.getCode() + ": " + description+" ("+theLoadAdError.getMessage()+")");
			// Both flags are cleared so the mediator is idle again and the next loadInterstitial
			// can retry.
			mediator.loaded = false;
			mediator.loading  = false;
		}
	}
	
	public void loadInterstitial(final Activity theActivity) {
		GSLogger.d("Admob trying to load interstitial "+getPool());
		
		// A null or empty key returns before loading is set, so the mediator stays idle and never
		// requests an ad.
		if ((interstitialKey==null) || (interstitialKey.equals("")))  {
			GSLogger.d("Admob interstitial key fail");
			return;
		}
		
		if (!isIdle()) {
			return;
		}
		// The flag is set on the caller's thread before the post, so a second call made before the
		// UI thread runs is already rejected.
		loading = true;
		theActivity.runOnUiThread(() -> {
			AdRequest adRequest = new AdRequest.Builder().build();
			// Each request gets its own LoadCallback, which carries the activity used for the
			// reload after a dismissal.
			InterstitialAd.load(theActivity, interstitialKey, adRequest, new LoadCallback(this, theActivity));
		});
	}
	
////////////////////////////////////////////////////////////////////////////////////////////////////
// Showing
////////////////////////////////////////////////////////////////////////////////////////////////////
	
	public void showInterstitial(final Activity theActivity, final AdsDisplayInterstitialListener theListener, final AdmobInterstitialDisplayer theDisplayer) {
		// The listener and displayer are stored before the post so that ShowCallback finds them
		// when the SDK reports on the show.
		listener = theListener;
		displayer = theDisplayer;
		theActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				interstitialAd.show(theActivity);
				// Once loaded is cleared the mediator counts as idle.
				loaded = false;
				GSLogger.d("Shown for placement: "+interstitialKey+" / "+interstitialAd.getAdUnitId());
			}
		});
	}
	
////////////////////////////////////////////////////////////////////////////////////////////////////
// Utils
////////////////////////////////////////////////////////////////////////////////////////////////////
	
	public boolean hasInterstitialKey() {
		// This is the same test that loadInterstitial uses to refuse loading.
		return (interstitialKey!=null) && !interstitialKey.equals("");
	}
}
