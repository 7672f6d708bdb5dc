/*
 * Displays a single banner AdView for GSAds through the AdsBannerDisplayer interface. LoadBanner
 * builds a fresh view at the size picked in the constructor and attaches a listener that reports
 * load results to stats and to the request listener, then starts the request. ShowBanner adds that
 * view to a parent and reports the start. HideBanner detaches and destroys it and reports the
 * finish. The display listener is held from ShowBanner until HideBanner or a show failure, and
 * onAdClosed forwards to it. Failing view operations are caught and logged rather than thrown.
 */
package com.jalnolix.gsads.mediators.admob.banner;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsads.banners.AdsBannerDisplayListener;
import com.jalnolix.gsads.banners.AdsBannerDisplayer;
import com.jalnolix.gsads.banners.AdsBannerRequestListener;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.stats.AdsEvent;
import com.jalnolix.gsservices.stats.AdsRequestPersonalizedEnum;
import com.jalnolix.gsservices.utils.GSLogger;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

public class AdmobBanner
		implements
		AdsBannerDisplayer {
	/**
	 * Null until the first LoadBanner. It is replaced by each load and set back to null when
	 * starting a load throws.
	 */
	private AdView adView = null;
	private Activity activity;
	private GSAds ads;
	/**
	 * Used here only for its name in stats and events.
	 */
	private AdmobBannerBidder provider;
// Loading related vars
	private AdsBannerDisplayListener listener;
	/**
	 * Set by LoadBanner and read by the stats calls in ShowBanner and HideBanner.
	 */
	private String gameSlot;
	private String bannerKey;
	/**
	 * Fixed at construction, so later changes to the GSAds banner size do not reach this instance.
	 */
	private AdSize adSize;
	
	/**
	 * Create an AdmobBanner instance.
	 *
	 * @param theAds        GSAds instance (banner size and stats).
	 * @param theProvider   Bidder that owns this banner.
	 * @param theActivity   Activity to create the adView.
	 * @param theBannerKey  Key for the banner.
	 *
	 */
	public AdmobBanner(final GSAds theAds, final AdmobBannerBidder theProvider, final Activity theActivity, final String theBannerKey) {
		provider = theProvider;
		ads = theAds;
		activity = theActivity;
		bannerKey = theBannerKey;
		// toAdSize falls back to AdSize.BANNER for any string it does not recognise.
		adSize = toAdSize(ads.GetBannerSize());
		GSLogger.d("Converted: "+ads.GetBannerSize()+" to "+adSize+" (width = "+adSize.getWidth()+", height = "+adSize.getHeight()+")");
	}
	
	@Override
	public int GetHeight(final Activity activity) {
		return adSize.getHeightInPixels(activity);
	}
	
	@Override
	public int GetVisibility() {
		// Before any load, and after a failed start of a load, the banner reports itself as
		// visible.
		if (this.adView != null) {
			return adView.getVisibility();
		}
		return View.VISIBLE;
	}
	
	@Override
	public int GetWidth(final Activity activity) {
		return adSize.getWidthInPixels(activity);
	}
	
	@Override
	public void HideBanner() {
		GSLogger.d("AdmobBanner: HideBanner: started");
		// Detach the view from its parent and destroy it
		try {
			// Any exception, for example from a view with no parent, skips the remaining view
			// steps but not the listener reset or the stats call below.
			ViewGroup parentView = (ViewGroup) adView.getParent();
			parentView.removeView(adView);
			parentView.setVisibility(View.GONE);
			adView.destroy();
		} catch (Exception e) {
			GSLogger.e("AdmobBanner: HideBanner: failed with: " + e.getMessage());
		}
		// Once the listener is cleared, a later onAdClosed logs an error instead of notifying
		// anyone.
		this.listener = null;
		// Stats
		this.ads.GetStats().OnVideoFinished(this.gameSlot, "", this.provider.getName(), true, false, "", "", "", "");
		GSLogger.d("AdmobBanner: HideBanner: finished");
	}
	
	@Override
	public void LoadBanner(final String theGameSlot, final AdsBannerRequestListener thePreLoader) {
		GSLogger.d("AdmobBanner: LoadBanner: started");
		// The slot is captured for the ad listener so its stats keep this request's slot even if a
		// later LoadBanner overwrites gameSlot.
		final String slot = theGameSlot;
		try {
			// An existing view is replaced, so it is detached and destroyed first.
			if (this.adView != null) {
				GSLogger.e("AdmobBanner: previously created view wasn't used (forgot to show/hide?)");
				if (this.adView.getParent() != null) ((ViewGroup) this.adView.getParent()).removeView(this.adView);
				this.adView.destroy();
			}
			this.adView = new AdView(this.activity);
			this.adView.setAdSize(adSize);
			// When the settings flag is on, the fixed test unit ID is used in place of bannerKey.
			if (AdsSettings.TEST_ADMOB_BANNER) {
				GSLogger.w("AdmobBanner: loading banner with test unit ID, don't forget to turn off in release");
				this.adView.setAdUnitId("ca-app-pub-3940256099942544/6300978111");
			} else {
				this.adView.setAdUnitId(this.bannerKey);
			}
			this.gameSlot = theGameSlot;
			// onAdLoaded hands this displayer to the preloader so that it can later call
			// ShowBanner on it.
			final AdmobBanner banner = this;
			this.adView.setAdListener(new AdListener() {
				// Callback Functions
				@Override
				public void onAdClosed() {
					GSLogger.d("AdmobBanner onAdClosed");
					// A close is sent as a "banner.click" event before the display listener is
					// told that the banner finished.
					ads.GetServices().GetStats().SendEventLegacy(new AdsEvent("banner.click").With("gameslot", slot).With("bidder", provider.getName()));
					if (listener != null) {
						listener.OnBannerFinished();
					} else {
						GSLogger.e("AdmobBanner onAdClosed but there was no listener (banner wasn't showed at all?)");
					}
				}
				@Override
				public void onAdFailedToLoad(final LoadAdError theError) {
					GSLogger.d("AdmobBanner onAdFailedToLoad: " + describeErrorCode(theError.getCode()));
					ads.GetStats().OnRequestVideoFailed(slot, provider.getName(), "E " + theError.getCode(), "", "", AdsRequestPersonalizedEnum.UNKNOWN);
					// The preloader gets the raw numeric code, and stats get it as "E " plus the
					// code, for example code 3 becomes "E 3".
					thePreLoader.OnRequestFailed("Admob's error code " + theError.getCode());
				}
				@Override
				public void onAdLoaded() {
					GSLogger.d("AdmobBanner onAdLoaded");
					ads.GetStats().OnRequestVideoCompleted(slot, provider.getName(), "", "", AdsRequestPersonalizedEnum.UNKNOWN);
					thePreLoader.OnRequestCompleted(banner);
				}
				@Override
				public void onAdOpened() {
					GSLogger.d("AdmobBanner onAdOpened");
				}
			});
			AdRequest adRequest = new AdRequest.Builder().build();
			this.adView.loadAd(adRequest);
			// The request stat is recorded only after loadAd is called; if an earlier step throws,
			// the catch reports a failure instead.
			this.ads.GetStats().OnRequestVideo(slot, provider.getName(), AdsRequestPersonalizedEnum.UNKNOWN);
		} catch (Exception e) {
			GSLogger.e("AdmobBanner: LoadBanner: failed with: " + e.getMessage());
			// With the view nulled, GetVisibility returns VISIBLE and the next LoadBanner has
			// nothing to destroy.
			this.adView = null;
			thePreLoader.OnRequestFailed("AdmobBanner: cannot start loading: "+e.getMessage());
		}
		GSLogger.d("AdmobBanner: LoadBanner: finished, adview: "+(this.adView != null ? this.adView.getAdUnitId() : "null"));
	}
	
	@Override
	public void SetBannerVisibility(final int theVisibility) {
		GSLogger.d("AdmobBanner: SetBannerVisibility: " + theVisibility);
		try {
			// Called before any load, this throws on the null view, and the exception is logged
			// and ignored.
			adView.setVisibility(theVisibility);
		} catch (Exception e) {
			GSLogger.e("AdmobBanner: SetBannerVisibility: failed with: " + e.getMessage());
		}
	}
	
	@Override
	public void ShowBanner(final ViewGroup theParent, final AdsBannerDisplayListener theListener) {
		GSLogger.d("AdmobBanner: ShowBanner: started");
		try {
			// The listener is stored first so that the catch block can report OnBannerFailed
			// through it.
			this.listener = theListener;
			final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// The view added here is the one created by the most recent LoadBanner.
			theParent.addView(this.adView, params);
			this.ads.GetStats().OnVideoStarted(this.gameSlot, "", this.provider.getName(), "", "", "");
			this.listener.OnBannerStarted();
		} catch (Exception e) {
			GSLogger.e("AdmobBanner: ShowBanner: failed with: " + e.getMessage());
			// The failure is reported before the listener is cleared, so onAdClosed will not reach
			// it afterwards.
			this.listener.OnBannerFailed("AdmobBanner: cannot start showing: "+e.getMessage());
			this.listener = null;
		}
		GSLogger.d("AdmobBanner: ShowBanner: finished");
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////
	// Utils
	/////////////////////////////////////////////////////////////////////////////////////////
	
	public AdSize toAdSize(final String theSize) {
		// Both smart variants map to SMART_BANNER, and any other string falls through to BANNER,
		// for example "BANNER_MEDIUM" gives AdSize.BANNER.
		if (theSize.equals("BANNER_SMALL")) {
			return AdSize.BANNER;
		}
		if (theSize.equals("BANNER_BIG")) {
			return AdSize.LARGE_BANNER;
		}
		if (theSize.equals("BANNER_RECTANGLE")) {
			return AdSize.MEDIUM_RECTANGLE;
		}
		if (theSize.equals("BANNER_SMART_BIG") || theSize.equals("BANNER_SMART_SMALL")) {
			return AdSize.SMART_BANNER;
		}
		return AdSize.BANNER;
	}
	
	/**
	 * Used only for the onAdFailedToLoad log line; codes outside the four cases return "unknown".
	 */
	private String describeErrorCode(final int theErrorCode) {
		String ret = "unknown";
		switch (theErrorCode) {
			case AdRequest.ERROR_CODE_INTERNAL_ERROR:
				ret = "ERROR_CODE_INTERNAL_ERROR (Something happened internally; for instance, an invalid response was received from the ad server)";
			break;
			case AdRequest.ERROR_CODE_INVALID_REQUEST:
				ret = "ERROR_CODE_INVALID_REQUEST (The ad request was invalid; for instance, the ad unit ID was incorrect)";
			break;
			case AdRequest.ERROR_CODE_NETWORK_ERROR:
				ret = "ERROR_CODE_NETWORK_ERROR (The ad request was unsuccessful due to network connectivity)";
			break;
			case AdRequest.ERROR_CODE_NO_FILL:
				ret = "ERROR_CODE_NO_FILL (The ad request was successful, but no ad was returned due to lack of ad inventory)";
			break;
		}
		return ret;
	}
}
