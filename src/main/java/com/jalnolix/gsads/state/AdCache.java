/*
 * Holds at most one cached rewarded displayer and one cached interstitial, each with a failed flag
 * and the time it was cached. The getters return the cached object only while caching is enabled
 * in AdsSettings, dropping it first when it is older than the cache limit or reports itself out of
 * time. The failed checks use their own, separate age limits, after which the failed flag and any
 * cached object are cleared. Each timestamp is guarded by its own static lock, shared by every
 * instance; the objects and flags are written outside those locks.
 */
package com.jalnolix.gsads.state;

import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsads.interstitial.AdsDisplayerInterstitial;
import com.jalnolix.gsads.rewarded.AdsDisplayer;
import com.jalnolix.gsservices.settings.AdsSettings;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

public class AdCache {

	static final Object displayerLock = new Object();

	static final Object interstitialLock = new Object();

	private GSAds ads;

	private AdsDisplayer displayer;

	/**
	 * Null means nothing has been cached, and the age then reads as 0.
	 */
	private Long displayerCachedAt;

	private boolean displayerFailed;

	private boolean interstitialFailed;

	private AdsDisplayerInterstitial interstitial;

	private Long interstitialCachedAt;

	public List<String> entries = new LinkedList<String>();

	
	public AdCache(GSAds theAds) {
		ads = theAds;
		clearDisplayer();
		clearInterstitial();
	}

	/**
	 * A failed result is cached as well, and the timestamp restarts either way, so the failure
	 * limit counts from this call.
	 */
	public void cacheDisplayer(boolean theFailed, AdsDisplayer theDisplayer) {
		displayerFailed = theFailed;
		displayer = theDisplayer;

		synchronized (displayerLock) {
			displayerCachedAt = Calendar.getInstance().getTimeInMillis();
		}
	}

	public long getDisplayerAgeSeconds() {
		synchronized (displayerLock) {
			if (displayerCachedAt == null) {
				return 0;
			}
			long age = Calendar.getInstance().getTimeInMillis()
					- displayerCachedAt;
			// Integer division truncates, so 1999 ms reads as 1 second.
			age /= 1000;
			return age;
		}
	}



	public void cacheInterstitial(boolean theFailed,
			AdsDisplayerInterstitial theDisplayerInterstitial) {
		interstitialFailed = theFailed;
		interstitial = theDisplayerInterstitial;

		synchronized (interstitialLock) {
			interstitialCachedAt = Calendar.getInstance().getTimeInMillis();
		}
	}

	public void clearDisplayer() {
		displayer = null;

		synchronized (displayerLock) {
			displayerCachedAt = null;
		}
		displayerFailed = false;
	}

	public void clearInterstitial() {
		interstitial = null;

		synchronized (interstitialLock) {
			interstitialCachedAt = null;
		}
		interstitialFailed = false;
	}

	/**
	 * Only the interstitial is cleared; the cached displayer survives a reset.
	 */
	public void reset() {
		clearInterstitial();
	}

	public AdsDisplayer getDisplayer() {
		if (!AdsSettings.CACHE_ENABLED) {
			return null;
		}
		
		// The comparison is strict, so an age equal to MAX_CACHE_TIME is still returned.
		if (getDisplayerAgeSeconds() > AdsSettings.MAX_CACHE_TIME) {
			clearDisplayer();
		}		
		// IsOutofTime lets a displayer expire before the cache limit is reached.
		if (displayer != null && displayer.IsOutofTime()) {
			clearDisplayer();
		}
		return displayer;
	}

	public AdsDisplayerInterstitial getInterstitial() {
		if (!AdsSettings.CACHE_INTER_ENABLED) {
			return null;
		}		

		if (getInterstitialAgeSeconds() > AdsSettings.MAX_INTER_CACHE_TIME) {
			clearInterstitial();
		}		
		if (interstitial != null && interstitial.IsOutofTime()) {
			clearInterstitial();
		}
		return interstitial;
	}

	public long getInterstitialAgeSeconds() {
		synchronized (interstitialLock) {
			if (interstitialCachedAt == null) {
				return 0;
			}
			long age = Calendar.getInstance().getTimeInMillis()
					- interstitialCachedAt;
			age /= 1000;
			return age;
		}
	}

	public boolean hasFailedDisplayer() {
		if (!AdsSettings.CACHE_ENABLED) {
			return false;
		}
		
		// The displayer and its failed flag share one timestamp, so clearing after MAX_FAILED_TIME
		// also drops any cached displayer.
		if (getDisplayerAgeSeconds() > AdsSettings.MAX_FAILED_TIME) {
			clearDisplayer();
		}
		
		if (displayerFailed) {
			return true;
		}
		return false;
	}

	public boolean hasFailedInterstitial() {
		if (!AdsSettings.CACHE_INTER_ENABLED) {
			return false;
		}	
		
		if (getInterstitialAgeSeconds() > AdsSettings.MAX_INTER_FAILED_TIME) {
			clearInterstitial();
		}
		
		if (interstitialFailed) {
			return true;
		}
		return false;
	}

	/**
	 * The cache is cleared whichever displayer is passed, so a cached displayer is handed out for
	 * one use.
	 */
	public void onDisplayerUsed(AdsDisplayer theDisplayer) {
		clearDisplayer();
	}

}
