/*
 * Wraps a Facebook Audience Network AdView as a banner displayer. The constructor turns the
 * configured banner size name into an AdSize. LoadBanner creates the view and starts a load whose
 * callbacks report to the request listener and to stats. ShowBanner adds the loaded view to a
 * caller's ViewGroup, and HideBanner removes and destroys it. The fields adView, gameSlot and
 * listener are shared state: LoadBanner sets the view and slot, and ShowBanner sets the listener.
 * Later calls expect that view to exist, and when it does not, they log the exception and carry on
 * rather than throw.
 */
package com.jalnolix.gsads.mediators.network.facebook;

import android.app.Activity;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsads.banners.AdsBannerDisplayListener;
import com.jalnolix.gsads.banners.AdsBannerDisplayer;
import com.jalnolix.gsads.banners.AdsBannerRequestListener;
import com.jalnolix.gsservices.stats.AdsEvent;
import com.jalnolix.gsservices.stats.AdsRequestPersonalizedEnum;
import com.jalnolix.gsservices.utils.GSLogger;

public class FacebookBannerDisplayer implements AdsBannerDisplayer 
{
    private GSAds ads;
    /**
     * Set by LoadBanner and reused by the stats calls in ShowBanner and HideBanner, so those
     * report the slot of the latest load.
     */
    private String gameSlot; // game slot of the current request
    private AdsBannerDisplayListener listener; // current display listener
    
    private FacebookBannerProvider provider; 
    private Activity activity;
    private String bannerKey;
    private AdSize adSize;
    
    // view 
    private AdView adView;
    
	public FacebookBannerDisplayer(GSAds theAds, FacebookBannerProvider theProvider, Activity theActivity, String theKey) 
	{
		provider = theProvider;
		ads = theAds;
		activity = theActivity;
		bannerKey = theKey;
		// The size is fixed once per displayer; GetHeight, GetWidth and every AdView created by
		// LoadBanner use it.
		adSize = toAdSize(theAds.GetBannerSize());

	}

	@Override
	public int GetHeight(Activity theActivity) 
	{
		// Converts the dp height to pixels, truncating; for example, a 90 dp banner on a display
		// with density 2.0 gives 180 px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adSize.getHeight(), theActivity.getResources().getDisplayMetrics());
	}

	@Override
	public int GetVisibility() 
	{
		// Returns View.VISIBLE while no view has been loaded yet.
		int res = View.VISIBLE;
		if (adView != null)
		{
			res = adView.getVisibility();
		}
		return res;
	}
	
	@Override
	public int GetWidth(Activity theActivity) 
	{
		float widthDp = adSize.getWidth();
		int width = 0;
		
		Resources r = theActivity.getResources();
		// A non-positive width is returned as 0 instead of being converted.
		if (widthDp > 0)
		{
			width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widthDp, r.getDisplayMetrics());
		}
		
		return width; 
	}

	@Override
	public void HideBanner() 
	{
		GSLogger.d("FBBanner: HideBanner: started");
		try
		{
			// If no view was loaded or it has no parent, the exception is caught and logged, and
			// the listener is still cleared and the stat still sent.
			ViewGroup parent = (ViewGroup) adView.getParent();
			parent.removeView(adView);
			// The parent container is hidden too, so the space it held collapses.
			parent.setVisibility(View.GONE);
			adView.destroy();
		}
		catch (Exception e)
		{
			GSLogger.e("FBBanner: HideBanner: failed with: " + e.getMessage());			
		}
		listener = null;
		
		// stats
		ads.GetStats().OnVideoFinished(gameSlot, "", provider.getName(), true, false, "", "", "", "");
		GSLogger.d("FBBanner: HideBanner: finished");
	}

	@Override
	public void LoadBanner(final String gameSlot, final AdsBannerRequestListener requestListener)
	{
		// Captured so the anonymous load listener can hand this displayer to OnRequestCompleted.
		final AdsBannerDisplayer displayer = this;
		
		GSLogger.d("FBBanner: LoadBanner: started");		
		try
		{
			// Each load builds a fresh view with the stored placement key and size, and replaces
			// the reference that ShowBanner and HideBanner use.
			this.adView = new AdView(activity, bannerKey, adSize);
			this.gameSlot = gameSlot;
			// Load errors fail the request with the SDK error, a loaded ad completes it with this
			// displayer, and a click sends a banner.click event tagged with slot and provider
			// name.
			AdListener adListener = new AdListener() 
			{ 
			    @Override 
			    public void onError(Ad ad, AdError adError) 
			    { 
					GSLogger.d("FBBanner: onError " + adError);
					ads.GetStats().OnRequestVideoFailed(gameSlot, provider.getName(), adError.getErrorMessage(), "", "", AdsRequestPersonalizedEnum.UNKNOWN);
					requestListener.OnRequestFailed("FB's error code " + adError);
			    } 

			    @Override 
			    public void onAdLoaded(Ad ad) 
			    { 
					GSLogger.d("FBBanner: onAdLoaded");
					ads.GetStats().OnRequestVideoCompleted(gameSlot, provider.getName(), "", "", AdsRequestPersonalizedEnum.UNKNOWN);
					
					requestListener.OnRequestCompleted(displayer);			        	
			    } 

			    @Override 
			    public void onAdClicked(Ad ad) 
			    { 
					GSLogger.d("FBBanner: onAdClicked");
					ads.GetServices().GetStats().SendEventLegacy(new AdsEvent("banner.click").With("gameslot", gameSlot).With("bidder", provider.getName()));			        	
			    } 

			    @Override 
			    public void onLoggingImpression(Ad ad) 
			    { 
					GSLogger.d("FBBanner: onLoggingImpression");
			    } 
			}; 
			// Load an ad
			AdView.AdViewLoadConfig loadAdConfig = this.adView.buildLoadAdConfig().withAdListener(adListener).build();
			this.adView.loadAd(loadAdConfig);
			// This request stat is recorded only when view creation and loadAd did not throw.
			ads.GetStats().OnRequestVideo(gameSlot, provider.getName(), AdsRequestPersonalizedEnum.UNKNOWN);
		}
		catch (Exception e)
		{
			GSLogger.e("FBBanner: LoadBanner: failed with: " + e.getMessage());
			// Clearing the view makes GetVisibility fall back to VISIBLE and the final log print
			// "null".
			this.adView = null;
			requestListener.OnRequestFailed("FBBanner cannot start loading: " + e.getMessage());			
		}
		GSLogger.d("FBBanner: LoadBanner: finished, adview: " + (this.adView != null ? this.adView.getPlacementId() : "null"));
	}

	@Override
	public void SetBannerVisibility(int theVisibility)
	{
		GSLogger.d("FBBanner: SetBannerVisibility: " + theVisibility);
		
		try
		{
			// Before any view is loaded this throws, and the exception is only logged.
			adView.setVisibility(theVisibility);
		}
		catch (Exception e)
		{
			GSLogger.e("FBBanner: SetBannerVisibility: failed with: " + e.getMessage());	
		}
	}

	@Override
	public void ShowBanner(ViewGroup theViewGroup, AdsBannerDisplayListener theListener)
	{
		GSLogger.d("FBBanner: ShowBanner: started");
		
		try
		{
			listener = theListener;
			// Wrap-content lets the view take the pixel size of its own AdSize.
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(	ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	        theViewGroup.addView(adView, lp);

	        ads.GetStats().OnVideoStarted(gameSlot, "", provider.getName(), "", "", "");
	        // The listener hears of the start only after the view is attached and the start stat
	        // is sent.
	        listener.OnBannerStarted();
		}
		catch (Exception e)
		{
			GSLogger.e("FBBanner: ShowBanner: failed with: " + e.getMessage());
			listener.OnBannerFailed("FBBanner: cannot start showing: " + e.getMessage());
			listener = null;
		}
		GSLogger.d("FBBanner: ShowBanner: finished");
	}

    /**
     * Maps a size name to an AdSize: the smart variants share the plain sizes, and unknown names
     * fall back to the 50 dp banner. theSize must not be null, since equals is called on it.
     */
    public AdSize toAdSize(String theSize)
    {
    	AdSize size = AdSize.BANNER_HEIGHT_50;

    	if (theSize.equals("BANNER_SMALL")) 
    	{ 
    		size = AdSize.BANNER_HEIGHT_50;
    	}
    	else if (theSize.equals("BANNER_BIG"))
    	{
    		size = AdSize.BANNER_HEIGHT_90;
    	}
    	else if (theSize.equals("BANNER_SMART_SMALL")) 
    	{ 
    		size = AdSize.BANNER_HEIGHT_50;
    	}
    	else if (theSize.equals("BANNER_SMART_BIG"))
    	{
    		size = AdSize.BANNER_HEIGHT_90;
    	}
    	else if (theSize.equals("BANNER_RECTANGLE"))
    	{
    		// 300x250
    		size = AdSize.RECTANGLE_HEIGHT_250;
    	}

    	return size;
    }    

}
