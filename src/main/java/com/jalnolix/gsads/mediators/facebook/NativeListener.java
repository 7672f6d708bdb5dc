/*
 * Handles native ad events for the FacebookMediator reached through its loader. A successful load
 * gives the pending displayer the ad and its texts. An error fails the pending request and starts
 * a fresh loader. A logged impression completes the current display. Load and error results are
 * acted on only while a request callback is pending, which is then cleared.
 */
package com.jalnolix.gsads.mediators.facebook;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdListener;
import com.jalnolix.gsads.interstitial.AdsNativeData;
import com.jalnolix.gsservices.utils.GSLogger;

class NativeListener implements NativeAdListener {
    final NativeAdLoader loader;

    NativeListener (final NativeAdLoader theLoader) {
        loader = theLoader;
    }

    @Override
    public void onMediaDownloaded(Ad ad) {

    }

    @Override
    public void onAdClicked(Ad ad) {
        GSLogger.d("Native onAdClicked");
        // Uses the mediator's shared click flag, which the impression handler passes on to GSAds.
        loader.mediator.interstitialClicked = true;
    }

    @Override
    public void onLoggingImpression(Ad ad) {
        GSLogger.d("Native onLoggingImpression");
        // Started and finished are reported together because a native display ends when its
        // impression is logged, with no separate dismissal.
        if (loader.mediator.interstitialDisplayListener != null) {
            loader.mediator.interstitialDisplayListener.OnInterstitialStarted();
            loader.mediator.interstitialDisplayListener.OnInterstitialFinished();
            loader.mediator.ads.DisplayerInterstitialFinished(loader.mediator.nativeDisplayer, true, loader.mediator.interstitialClicked);
        }
    }

    @Override
    public void onAdLoaded(Ad ad) {
        GSLogger.d("Native onAdLoaded");
        if (loader.mediator.nativeRequestListener != null) {
            // unregister the previously registered views
            if (loader.mediator.nativeAd != null) {
                loader.mediator.nativeAd.unregisterView();
            }

            AdsNativeData nativeData = new AdsNativeData();
            nativeData.mAdTitle = loader.mediator.nativeAd.getAdvertiserName();
            nativeData.mAdSocialContext = loader.mediator.nativeAd.getAdSocialContext();
            nativeData.mAdBody = loader.mediator.nativeAd.getAdBodyText();
            nativeData.mAdCallToAction = loader.mediator.nativeAd.getAdCallToAction();
            // No icon URL is supplied; showNativeAd shows the icon through a MediaView instead.
            nativeData.mAdIconURL = "";
            loader.mediator.nativeDisplayer.nativeAd = loader.mediator.nativeAd;

            loader.mediator.nativeDisplayer.setNativeData(nativeData);
            loader.mediator.nativeRequestListener.OnRequestCompleted();
            loader.mediator.nativeRequestListener = null;
        }
    }

    @Override
    public void onError(Ad ad, AdError error) {
        GSLogger.d("Native onError: " + error);
        if (loader.mediator.nativeRequestListener != null) {
            loader.mediator.nativeRequestListener.OnRequestFailed(error.getErrorMessage());
            loader.mediator.nativeRequestListener = null;
            // The failed ad and its listener are dropped, and a new loader is posted so the next
            // request starts from a fresh NativeAd.
            loader.mediator.nativeAd = null;
            loader.mediator.nativeAdListener = null;
            loader.mediator.createNativeAd(loader.activity);
        }

    }
}
