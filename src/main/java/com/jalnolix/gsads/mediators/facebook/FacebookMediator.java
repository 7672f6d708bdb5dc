/*
 * Adapts the Facebook Audience Network SDK to GSAds. It fetches a bidder token in the background,
 * offers Facebook bidders to interstitial auction slots, and loads and shows interstitial and
 * native ads for the displayers those bidders use. A request callback is stored until the SDK's
 * load or error event answers it once and clears it. A display listener is stored until dismissal,
 * impression or error ends that display. Interstitial and native displays share the display
 * listener field and the click flag, so starting a new display replaces the previous display's
 * listener. SDK objects are created and loaded on the UI thread.
 */
package com.jalnolix.gsads.mediators.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.AdSettings;
import com.facebook.ads.BidderTokenProvider;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsads.GSAdsCallbacks;
import com.jalnolix.gsads.RequestCallback;
import com.jalnolix.gsads.interstitial.AdsDisplayInterstitialListener;
import com.jalnolix.gsads.interstitial.AdsSlotInterstitial;
import com.jalnolix.gsads.interstitial.auctions.AdsInterstitialType;
import com.jalnolix.gsads.mediators.network.facebook.FacebookBannerProvider;
import com.jalnolix.gsads.rewarded.AdsSlot;
import com.jalnolix.gsads.rewarded.Bidder;
import com.jalnolix.gsads.state.AdsState;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.utils.GSAsync;
import com.jalnolix.gsservices.utils.GSLogger;

import java.util.List;

public class FacebookMediator implements GSAdsCallbacks {
    private Activity activity;
    private String appId;
    private String slotId;
    /**
     * Starts as an empty string and takes the token only once the background fetch started in the
     * constructor succeeds, so earlier readers get the empty value.
     */
    private String bidderToken;
    private String interstitialSlotId;

    GSAds ads;

    /**
     * Moves from INITING to HAS_VIDEO when the bidder token arrives, or to FAILED_TO_INIT if
     * fetching it throws.
     */
    private AdsState state;

    private InterstitialAd interstitialAd;
    private InterstitialAdListener interstitialListener;
    /**
     * Listener of the display in progress, interstitial or native; showInterstitial or
     * showNativeAd sets it, and interstitial dismissal or error clears it.
     */
    AdsDisplayInterstitialListener interstitialDisplayListener;
    /**
     * Pending interstitial load callback; onAdLoaded or onError answers it once and then nulls it,
     * so a later event cannot report to the same request twice.
     */
    private RequestCallback interstitialRequestListener;
    private InterstitialDisplayer interstitialDisplayer;
    /**
     * Set by a click on either ad type and passed to GSAds when a display finishes;
     * showInterstitial resets it before each interstitial display.
     */
    boolean interstitialClicked;

    /**
     * Becomes true only after NativeAdLoader has run on the UI thread and created the native ad
     * and its listener.
     */
    boolean nativeReady;
    NativeAd nativeAd;
    NativeAdListener nativeAdListener;
    String nativeSlotId;

    NativeDisplayer nativeDisplayer;
    /**
     * Pending native load callback, answered and cleared by NativeListener or by the
     * already-loaded branch of requestNativeAd.
     */
    RequestCallback nativeRequestListener;

    private String bannerKey;

    public boolean isNativeReady() {
        return nativeReady;
    }

    /**
     * A null or empty banner key leaves Facebook out of the GSAds banner manager; otherwise one
     * provider bound to this mediator is added per call.
     */
    public void loadBanner() {
        if (bannerKey == null || bannerKey.equals(""))
        {
            GSLogger.d("Skipping FB banners");
            return;
        }
        ads.GetBannerManager().addProvider(new FacebookBannerProvider(ads.GetBannerManager(), this, bannerKey));
    }

    public FacebookMediator(final GSAds theAds, final Activity theActivity, final String theAppID, final String theSlotID,
            final String theInstertitialSlotID, final String theNativeSlotID, final String theBannerKey) {
        activity = theActivity;
        appId = theAppID;
        slotId = theSlotID;
        interstitialSlotId = theInstertitialSlotID;
        bidderToken = "";
        ads = theAds;
        interstitialClicked = false;
        nativeReady = false;
        bannerKey = theBannerKey;

        // The configured test device is registered with the SDK before any ad object is created
        // below.
        AdSettings.addTestDevice(AdsSettings.TEST_DEVICE_ID);

        state = AdsState.INITING;
        // The bidder token is fetched off the calling thread, so the ad setup below runs without
        // waiting for it.
        new GSAsync( new Runnable() {
            @Override
            public void run() {
                try {
                    GSLogger.d("Requesting bidder token");
                    String bidderToken = BidderTokenProvider.getBidderToken(activity);
                    GSLogger.d("Bidder token got: " + bidderToken);
                    FacebookMediator.this.bidderToken = bidderToken;
                    FacebookMediator.this.state = AdsState.HAS_VIDEO;
                } catch (Exception e) {
                    GSLogger.e("Failed to start fb integration: " + e.getMessage());
                    FacebookMediator.this.state = AdsState.FAILED_TO_INIT;
                }
            }
        });

        // nativeSlotId must be assigned before createNativeAd, which returns early when it is null
        // or empty.
        nativeSlotId = theNativeSlotID;
        createInterstitial(theActivity);
        createNativeAd(theActivity);
        loadBanner();
    }

    public Activity getActivity() { return activity; }
    public GSAds getAds() { return ads; }
    public String getAppId() { return appId; }
    public String getBidderToken() { return bidderToken; }
    public String getSlotId() { return slotId; }
    public String getInterstitialSlotId() { return interstitialSlotId; }
    public String getNativeSlotId() { return nativeSlotId; }
    public String getAdSlotId() { return slotId; }
    public boolean isInterstitialLoaded() { return interstitialAd.isAdLoaded(); }
    public boolean isNativeAdLoaded() { return nativeAd.isAdLoaded(); }

    /**
     * Only posts a NativeAdLoader to the UI thread, so nativeAd and nativeAdListener stay unset
     * until that runnable runs; with no native slot id nothing is created.
     */
    public void createNativeAd(final Activity theActivity) {
        if (nativeSlotId == null || nativeSlotId.equals("")) {
            return;
        }
        theActivity.runOnUiThread(new NativeAdLoader (this, theActivity));
    }

    public void createInterstitial(Activity theActivity) {
        if (interstitialSlotId == null || interstitialSlotId.isEmpty()) {
            return;
        }
        interstitialAd = new InterstitialAd(theActivity, interstitialSlotId);
        // The listener is built once here and attached to each load in requestInterstitial, so its
        // callbacks read whichever request and display fields are current.
        interstitialListener = new InterstitialAdListener() {
            @Override
            public void onAdClicked(Ad ad) {
                interstitialClicked = true;
            }

            @Override
            public void onAdLoaded(Ad ad) {
                if (interstitialRequestListener != null) {
                    interstitialRequestListener.OnRequestCompleted();
                    interstitialRequestListener = null;
                }
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // An error answers a pending load and, if a display is in progress, also fails
                // that display and tells GSAds it finished with both flags false.
                if (interstitialRequestListener != null) {
                    interstitialRequestListener.OnRequestFailed(adError.getErrorMessage());
                    interstitialRequestListener = null;
                }
                if (interstitialDisplayListener != null) {
                    interstitialDisplayListener.OnInterstitialFailed(adError.getErrorMessage());
                    ads.DisplayerInterstitialFinished(interstitialDisplayer, false, false);
                    interstitialDisplayListener = null;
                }
            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {
                // The listener is kept so dismissal can send OnInterstitialFinished.
                if (interstitialDisplayListener != null) {
                    interstitialDisplayListener.OnInterstitialStarted();
                }
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // GSAds is told the display finished once it is closed, with any click made
                // while it was shown.
                if (interstitialDisplayListener != null) {
                    ads.DisplayerInterstitialFinished(interstitialDisplayer, true, interstitialClicked);
                    interstitialDisplayListener.OnInterstitialFinished();
                    interstitialDisplayListener = null;
                }
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        };
    }

    /**
     * Shows only an already loaded ad; otherwise theListener fails at once with "Not prepared".
     * Nulling the request listener keeps a later error from being reported to a completed request,
     * and the click flag is reset so only clicks on this display count.
     */
    public void showInterstitial(GSAds theAds, Activity theMainActivity, AdsDisplayInterstitialListener theListener, InterstitialDisplayer theDisplayer) {
        if (isInterstitialLoaded()) {
            ads = theAds;
            interstitialDisplayListener = theListener;
            interstitialRequestListener = null;
            interstitialDisplayer = theDisplayer;
            interstitialClicked = false;

            GSLogger.d("Showing interstitial");
            interstitialAd.show();
        }
        else {
            theListener.OnInterstitialFailed("Not prepared");
        }
    }

    /**
     * A loaded ad completes the request at once without reloading. Otherwise the callback waits
     * for the listener's onAdLoaded or onError, and the load itself runs on the UI thread.
     */
    public void requestInterstitial(InterstitialDisplayer theDisplayer, Context theContext, RequestCallback theListener) {

        if (isInterstitialLoaded()) {
            theListener.OnRequestCompleted();
        }
        else {
            interstitialDisplayer = theDisplayer;
            interstitialRequestListener = theListener;

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    interstitialAd.loadAd(interstitialAd.buildLoadAdConfig().withAdListener(interstitialListener).build());
                }
            });
        }
    }

    public void requestNativeAd(NativeDisplayer theDisplayer, Context theContext, RequestCallback theListener) {
        // The previous request's displayer is kept because, when the ad is already loaded, the new
        // displayer copies its native texts.
        final NativeDisplayer loadedDisplayer = nativeDisplayer;
        nativeDisplayer = theDisplayer;
        nativeRequestListener = theListener;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If the ad is already loaded, no load starts: the displayer takes the ad and its
                // texts from the one it was loaded for, and success is reported at once.
                if (!nativeAd.isAdLoaded()) {
                    nativeAd.loadAd(nativeAd.buildLoadAdConfig().withAdListener(nativeAdListener).build());
                }
                else {
                    theDisplayer.nativeAd = nativeAd;
                    theDisplayer.setNativeData(loadedDisplayer.GetNativeData());
                    nativeRequestListener = null;
                    theListener.OnRequestCompleted();
                }
            }
        });
    }

    /**
     * The ad's icon, media and ad options views are added to the given containers. They are also
     * stored on the displayer so removeNativeViews can detach them later. The display ends at the
     * logged impression in NativeListener, not at a dismissal.
     */
    public void showNativeAd(GSAds theAds, Activity theMainActivity, AdsDisplayInterstitialListener theListener, NativeDisplayer theDisplayer,
                             ViewGroup theIconPlace, ViewGroup theAdChoicePlace, ViewGroup theMediaPlace, List<View> theClickable) {
        ads = theAds;
        MediaView iconView = new MediaView(theMainActivity);
        theIconPlace.addView(iconView);

        MediaView mediaView = new MediaView(theMainActivity);
        theMediaPlace.addView(mediaView);
        AdOptionsView adChoicesView = new AdOptionsView(theMainActivity, theDisplayer.nativeAd, null);
        theAdChoicePlace.addView(adChoicesView);
        theDisplayer.mediaView = mediaView;
        theDisplayer.adOptionsView = adChoicesView;
        theDisplayer.iconView = iconView;

        // theClickable needs at least one view, and the parent of its first view is registered as
        // the ad's container.
        theDisplayer.nativeAd.registerViewForInteraction((View)theClickable.get(0).getParent(), mediaView, iconView, theClickable);
        // Kept in the interstitial listener field because NativeListener reports the native
        // impression through it.
        interstitialDisplayListener = theListener;
    }

    /**
     * Detaches each view showNativeAd added, unregisters the ad, then drops it and posts a new
     * loader, so the next request loads a fresh NativeAd.
     */
    public void removeNativeViews(NativeDisplayer theDisplayer) {
        GSLogger.d("Removing views");
        if (theDisplayer.iconView != null) {
            ((ViewGroup) (theDisplayer.iconView.getParent())).removeView(theDisplayer.iconView);
        }
        if (theDisplayer.mediaView != null) {
            ((ViewGroup) (theDisplayer.mediaView.getParent())).removeView(theDisplayer.mediaView);
        }
        if (theDisplayer.adOptionsView != null) {
            ((ViewGroup) (theDisplayer.adOptionsView.getParent())).removeView(theDisplayer.adOptionsView);
        }

        nativeAd.unregisterView();
        nativeAd = null;
        nativeAdListener = null;
        createNativeAd(activity);
        GSLogger.d("Removed adchoice views");
    }

    /**
     * User, session and test-mode events below are accepted but have no effect on this mediator.
     */
    @Override
    public void SetUserID(String theUserID) {

    }

    @Override
    public void SetUserCountry(String theCountry) {

    }

    @Override
    public void SetUserIap(boolean theIap) {

    }

    @Override
    public void SetUserOrganic(boolean theOrganic) {

    }

    @Override
    public void SetDaysSinceInstall(int theDaysSinceInstall) {

    }

    @Override
    public void OnNewSession() {

    }

    @Override
    public void onSessionPause() {

    }

    @Override
    public void OnInternetAvailable() {

    }

    @Override
    public void setTestMode(boolean theCanLoad) {

    }

    /**
     * Joins the app id and rewarded slot id with a colon; for example app id "A" and slot id "B"
     * give "A:B".
     */
    @Override
    public String getPool() {
        return appId + ":" + slotId;
    }

    /**
     * Each call makes a new FacebookBidder for the slot's id; the pool name is not used.
     */
    @Override
    public Bidder getRewardedDisplayer(AdsSlot theSlot, String thePool) {
        return new FacebookBidder(theSlot.GetID());
    }

    /**
     * Bidders are added only for the default interstitial pool. The interstitial bidder needs an
     * interstitial slot id and type ANY or INTERSTITIAL, and the native bidder needs a native slot
     * id and type ANY or NATIVE. For example, with both ids set, ANY adds two bidders and NATIVE
     * adds one.
     */
    @Override
    public void showInterstitial(String thePool, AdsSlotInterstitial theSlot, AdsInterstitialType theType) {

        if (thePool.equals(AdsSettings.ADS_DEFAULT_INTERSTITIAL)) {
            if (interstitialSlotId != null && !interstitialSlotId.equals("")) {
                if (theType == AdsInterstitialType.ANY || theType == AdsInterstitialType.INTERSTITIAL) {
                    theSlot.AddBidder(new FacebookInterstitialBidder());
                }
            }
        }

        if (thePool.equals(AdsSettings.ADS_DEFAULT_INTERSTITIAL)) {
            if (nativeSlotId != null && !nativeSlotId.equals("")) {
                if (theType == AdsInterstitialType.ANY || theType == AdsInterstitialType.NATIVE) {
                    theSlot.AddBidder(new FacebookNativeBidder());
                }
            }
        }
    }

    @Override
    public void OnActivityResult(int requestCode, int resultCode, Intent data) { }

}
