/*
 * Connects the GSAds rewarded, native, interstitial and banner slots to the Google Mobile Ads SDK.
 * The constructor reads the interstitial pools from settings, then on the UI thread starts the
 * SDK, builds the rewarded callbacks, and starts the first rewarded and native loads. Display
 * calls store a listener and displayer in fields before handing control to the SDK. The SDK
 * callbacks then report through those fields and clear them, and rewarded callbacks also update
 * state and rewardedLoaded and queue the next load. All SDK load and show calls are posted to the
 * activity's UI thread.
 */
package com.jalnolix.gsads.mediators.admob;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsads.GSAdsCallbacks;
import com.jalnolix.gsads.interstitial.AdsDisplayInterstitialListener;
import com.jalnolix.gsads.interstitial.AdsDisplayerInterstitial;
import com.jalnolix.gsads.interstitial.AdsSlotInterstitial;
import com.jalnolix.gsads.interstitial.auctions.AdsInterstitialType;
import com.jalnolix.gsads.mediators.ActivityLifecycleListener;
import com.jalnolix.gsads.mediators.admob.banner.AdmobBannerBidder;
import com.jalnolix.gsads.rewarded.AdsDisplayListener;
import com.jalnolix.gsads.rewarded.AdsSlot;
import com.jalnolix.gsads.rewarded.Bidder;
import com.jalnolix.gsads.state.AdsState;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.stats.AdsEvent;
import com.jalnolix.gsservices.utils.GSAsync;
import com.jalnolix.gsservices.utils.GSLogger;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.nativead.AdChoicesView;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * AdMob side of GSAds: owns one rewarded ad, one native ad and the interstitial pools, and reports
 * load and show results through AdsState and the displayer listeners. The reload checks in
 * onSessionPause and the session and network hooks read state together with rewardedLoaded.
 */
public class AdmobIntegration implements GSAdsCallbacks {

    private final String appId;
    /**
     * Rewarded load state: LOADING while a request is pending, HAS_VIDEO after a load, NO_FILL or
     * ERROR_LOAD after a failed load, and NONE after a show ends, before the reload sets LOADING
     * again.
     */
    private AdsState state;

    private Activity activity;
    /**
     * Set on the first successful load and not cleared after a show, so readiness also depends on
     * rewardedLoaded.
     */
    private RewardedAd rewardedAd;
    /**
     * Created in createRewarded; loadRewardedVideo passes it to RewardedAd.load, so createRewarded
     * must run first.
     */
    private RewardedAdLoadCallback rewardedLoadCallback;
    private OnUserEarnedRewardListener rewardListener;
    private FullScreenContentCallback fullScreenCallback;
    private NativeAd nativeAd;
    private boolean nativeLoaded;
    /**
     * Cleared when a show ends or a load fails, while rewardedAd keeps the old object, so this
     * flag alone tells whether the held ad can still be shown.
     */
    private boolean rewardedLoaded;
    /**
     * Set by the reward listener during a show and read on dismiss to choose between finished and
     * cancelled.
     */
    private boolean rewardEarned;

    private GSAds ads;
    private final String rewardedKey;
    private final String nativeKey;
    private final String bannerKey;

    /**
     * Listener and displayer of the rewarded show in progress; set in showVideo and cleared by
     * whichever callback ends the show.
     */
    private AdsDisplayListener displayListener;
    private AdmobRewardedDisplayer displayer;

    /**
     * Listener and displayer of the native ad on screen; the native AdListener reports failures
     * and impressions to them, and onNativeFinished clears them.
     */
    private AdsDisplayInterstitialListener interstitialListener;
    private AdsDisplayerInterstitial interstitialDisplayer;
    /**
     * Interstitial mediators; the default pool is first, followed by the pools from the admob_pool
     * setting.
     */
    private final List<InterstitialMediator> pools;

    public String getNativeKey() {
        return this.nativeKey;
    }

    public AdsState getState() {
        return this.state;
    }
    
    /**
     * Checks at runtime for the optional GSAdmob class, so this build can run with or without that
     * mediation module.
     */
    public boolean isMediationSupported() {
        boolean isSupported = false;
        try
        {
            Class.forName("com.jalnolix.gsadmob.GSAdmob");
            isSupported = true;
        }
        catch (Exception e)
        {
            GSLogger.d("AdmobIntegration: IsMediationSupported: Can't find ADMOB mediation, skipping");
            isSupported = false;
        }

        return isSupported;
    }

    public boolean isNativeLoaded() {
        return this.nativeLoaded;
    }

    /**
     * Takes the larger of the two settings, so either one can enable the mode. Example:
     * admob_only=0 and admob_only2=2 give 2, which returns true only when GSAdmob is found. A
     * value of 1 does not turn this mode on; the constructor uses 1 to start initMediations. When
     * this returns true, no rewarded ad is created, loaded or bid.
     */
    public boolean isAdmobOnly() {
        int setting = Math.max(this.ads.GetServices().GetSettings().GetSettingInt("admob_only", 0), this.ads.GetServices().GetSettings().GetSettingInt("admob_only2", 0));
        if (setting == 2 && !this.isMediationSupported()) {
            return false;
        }
        return (setting == 2);
    }

    public boolean isRewardedReady() {
        return this.rewardedAd != null && this.rewardedLoaded;
    }

    public void loadNative() {
        GSLogger.d("AdmobIntegration: RegetNative: Admob trying to load native");
        // Without a native ad unit there is nothing to request; the flags keep their last values.
        if (this.nativeKey == null || this.nativeKey.equals("")) {
            GSLogger.d("AdmobIntegration: RegetNative: Admob native key fail");
            return;
        }

        // The AdLoader is built and started on the UI thread; its callbacks replace nativeAd and
        // update nativeLoaded.
        this.activity.runOnUiThread(() -> {
            AdLoader adLoader = new AdLoader.Builder(activity, AdmobIntegration.this.nativeKey)
                    .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                        @Override
                        public void onNativeAdLoaded(NativeAd theNativeAd) {
                            GSLogger.d("AdmobIntegration: RegetNative: AdmobNative: onAppInstallAdLoaded");
                            AdmobIntegration.this.nativeLoaded = true;
                            AdmobIntegration.this.nativeAd = theNativeAd;
                        }
                    })
                    .withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError theError) {
                            AdmobIntegration.this.nativeLoaded = false;
                            GSLogger.d("AdmobIntegration: RegetNative: AdmobNative: onAdFailedToLoad: " + theError.getMessage() + " (" + theError.getCode() + ")");
                            // A listener here means a native show is under way; on failure it is
                            // told, the displayer is closed as unsuccessful, and both fields are
                            // cleared so the failure is reported only once.
                            if (AdmobIntegration.this.interstitialListener != null) {
                                AdmobIntegration.this.interstitialListener.OnInterstitialFailed("Failed to load " + theError.getMessage() + " (" + theError.getCode() + ")");
                                ads.DisplayerInterstitialFinished(AdmobIntegration.this.interstitialDisplayer, false, false);
                                AdmobIntegration.this.interstitialListener = null;
                                AdmobIntegration.this.interstitialDisplayer = null;
                            }
                        }

                        @Override
                        public void onAdImpression() {
                            GSLogger.d("AdmobIntegration: RegetNative: AdmobNative: onAdImpression");
                            // The impression counts as a complete show: start, finish and a
                            // successful DisplayerInterstitialFinished are sent together. The
                            // fields stay set until onNativeFinished clears them.
                            if (AdmobIntegration.this.interstitialListener != null) {
                                AdmobIntegration.this.interstitialListener.OnInterstitialStarted();
                                AdmobIntegration.this.interstitialListener.OnInterstitialFinished();
                                ads.DisplayerInterstitialFinished(AdmobIntegration.this.interstitialDisplayer, true, false);
                            }
                        }

                        @Override
                        public void onAdClosed() {
                            GSLogger.d("AdmobIntegration: RegetNative: AdmobNative: onAdClosed");
                            AdmobIntegration.this.nativeLoaded = false;
                        }

                        @Override
                        public void onAdLoaded() {
                            GSLogger.d("AdmobIntegration: RegetNative: AdmobNative: onAdLoaded");
                        }

                        @Override
                        public void onAdClicked() {
                            GSLogger.d("AdmobIntegration: RegetNative: AdmobNative: onAdClicked");
                        }

                        @Override
                        public void onAdOpened() {
                            GSLogger.d("AdmobIntegration: RegetNative: AdmobNative: onAdOpened");
                        }
                    })
                    .withNativeAdOptions(new NativeAdOptions.Builder().build())
                    .build();
            AdRequest request = AdmobIntegration.this.buildAdRequest();
            AdmobIntegration.this.checkAdRequestTest(request);
            adLoader.loadAd(request);
            GSLogger.d("AdmobIntegration: RegetNative: Admob loading ad");
        });
    }

    /**
     * Sets LOADING at once, before the delayed load starts, so the session and network hooks that
     * run meanwhile do not queue another request.
     */
    public void requestVideoWithDelay() {
        if (!this.isAdmobOnly()) {
            GSLogger.d("AdmobIntegration: RegetVideo: admob requesting video");
            this.state = AdsState.LOADING;
        }

        // The load runs through GSAsync after a 10 ms sleep; an interrupted sleep is logged and
        // the load still runs.
        new GSAsync(() -> {
            try {
                Thread.sleep(10);
            } catch (Exception err) {
                GSLogger.w("AdmobIntegration: RegetVideo: exception: " + err.getMessage());
            }
            loadRewardedVideo();
        });
    }

    /**
     * Does nothing in AdMob-only mode, so state keeps its value there. Otherwise it marks LOADING
     * and posts RewardedAd.load to the UI thread; the result arrives in rewardedLoadCallback.
     */
    public void loadRewardedVideo() {
        if (!this.isAdmobOnly()) {
            GSLogger.d("AdmobIntegration: RequestVideo: admob requesting video");
            this.state = AdsState.LOADING;

            this.activity.runOnUiThread(() -> {
                AdRequest request = AdmobIntegration.this.buildAdRequest();
                AdmobIntegration.this.checkAdRequestTest(request);

                RewardedAd.load(AdmobIntegration.this.activity, AdmobIntegration.this.rewardedKey, request, AdmobIntegration.this.rewardedLoadCallback);
            });
        }
    }

    public void createBanners() {
        if (this.bannerKey == null || this.bannerKey.equals("")) {
            GSLogger.d("AdmobIntegration: CreateBanners: Skipping Admob banners");
        } else {
            // Registers an AdmobBannerBidder with the banner manager, which then drives banner
            // loading with this key.
            this.ads.GetBannerManager().addProvider(new AdmobBannerBidder(ads.GetBannerManager(), this, this.bannerKey));
        }
    }

    public void createRewarded() {
        // In AdMob-only mode the callbacks stay null, which is consistent with loadRewardedVideo
        // and getRewardedDisplayer also skipping that mode.
        if (this.isAdmobOnly()) {
            GSLogger.d("AdmobIntegration: CreateRewarded: Not creating rewarded");
            return;
        }
        this.rewardedLoadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedAd theRewardedAd) {
                GSLogger.d("AdmobIntegration: CreateRewarded: onRewardedAdLoaded, mediation adapter responsible: " + getMediationAdapter(theRewardedAd));
                AdmobIntegration.this.rewardedAd = theRewardedAd;
                // Each paid impression of this ad is sent as a paid_ad_impression event with
                // value, currency, precision, ad unit and mediation adapter.
                AdmobIntegration.this.rewardedAd.setOnPaidEventListener(new OnPaidEventListener() {
                    @Override
                    public void onPaidEvent(AdValue theValue) {
                        AdsEvent baseEvent = new AdsEvent("paid_ad_impression", true)
                                .With("valuemicros", String.valueOf(theValue.getValueMicros()))
                                .With("currency", theValue.getCurrencyCode())
                                .With("precision", String.valueOf(theValue.getPrecisionType()))
                                .With("adunitid", rewardedKey)
                                .With("network", getMediationAdapter(rewardedAd));
                        AdmobIntegration.this.ads.GetServices().RecordInnerEvent(baseEvent);
                    }
                });
                // rewardedLoaded is set after the paid listener is attached, so isRewardedReady
                // only becomes true for a fully set-up ad.
                AdmobIntegration.this.state = AdsState.HAS_VIDEO;
                AdmobIntegration.this.rewardedLoaded = true;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError theAdError) {
                GSLogger.d("AdmobIntegration: CreateRewarded: onRewardedAdFailedToLoad: " + theAdError.toString());
                AdmobIntegration.this.rewardedLoaded = false;

                // NO_FILL always triggers a reload in onSessionPause. ERROR_LOAD triggers one
                // too, because rewardedLoaded is false and the state is no longer LOADING.
                if (theAdError.getCode() == AdRequest.ERROR_CODE_NO_FILL) {
                    AdmobIntegration.this.state = AdsState.NO_FILL;
                } else {
                    AdmobIntegration.this.state = AdsState.ERROR_LOAD;
                }
            }
        };

        this.rewardListener = new OnUserEarnedRewardListener() {
            @Override
            public void onUserEarnedReward(RewardItem theRewardItem) {
                GSLogger.d("AdmobIntegration: CreateRewarded: onUserEarnedReward: " + theRewardItem.getAmount() + " of '" + theRewardItem.getType() + "'");
                rewardEarned = true;
            }
        };

        this.fullScreenCallback = new FullScreenContentCallback() {

            @Override
            public void onAdFailedToShowFullScreenContent(AdError theAdError) {
                GSLogger.d("AdmobIntegration: CreateRewarded: onAdFailedToShowFullScreenContent: " + theAdError.getMessage());
                // Only a show started through showVideo has a listener; it is cancelled and closed
                // as unsuccessful. The reset and reload below run with or without a listener.
                if (displayListener != null) {
                    rewardedLoaded = false;
                    displayListener.OnVideoCancelled();
                    ads.DisplayerFinished(displayer, false, false);
                    displayListener = null;
                    displayer = null;
                }
                // NONE followed by requestVideoWithDelay leaves the state at LOADING, so the hooks
                // do not request a second load.
                AdmobIntegration.this.state = AdsState.NONE;
                requestVideoWithDelay();
            }

            @Override
            public void onAdShowedFullScreenContent() {
                GSLogger.d("AdmobIntegration: CreateRewarded: onAdShowedFullScreenContent, mediation adapter responsible: " + getMediationAdapter(rewardedAd));
                if (displayListener != null) {
                    displayListener.OnVideoStarted();
                }
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                GSLogger.d("AdmobIntegration: CreateRewarded: onAdDismissedFullScreenContent, mediation adapter responsible: " + getMediationAdapter(rewardedAd));

                // Finished is reported only if the reward listener fired during this show; any
                // other dismissal counts as a cancel.
                if (rewardEarned) {
                    if (displayListener != null) {
                        rewardedLoaded = false;
                        displayListener.OnVideoFinished();
                        ads.DisplayerFinished(displayer, true, false);
                        displayListener = null;
                        displayer = null;
                        // The flag is reset only here, when a listener was present; after a
                        // dismissal with no listener, a reward from that show stays set.
                        rewardEarned = false;
                    }
                } else {
                    if (displayListener != null) {
                        rewardedLoaded = false;
                        displayListener.OnVideoCancelled();
                        ads.DisplayerFinished(displayer, false, false);
                        displayListener = null;
                        displayer = null;
                    }
                }
                AdmobIntegration.this.state = AdsState.NONE;
                requestVideoWithDelay();
            }
        };
    }

    public Activity getActivity() {
        return this.activity;
    }

    public NativeAd getNativeAd() {
        return this.nativeAd;
    }

    public String getRewardedKey() {
        return this.rewardedKey;
    }

    private AdRequest buildAdRequest() {
        AdRequest adRequest;
        // When personalized ads are not allowed, the request carries the npa=1 extra for the AdMob
        // adapter, which asks for non-personalized ads. Otherwise a plain request is built.
        if (!GSAds.GetConsentPersonalizedAdsAdmob()) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        } else {
            adRequest = new AdRequest.Builder().build();
        }
        return adRequest;
    }

    /**
     * Both the interstitial and banner keys may be empty. The interstitial key goes into the
     * default pool, and an empty banner key means createBanners adds no provider.
     */
    public AdmobIntegration(GSAds theAds, Activity theActivity, String theAppID, String theRewardedKey, String theNativeKey, String theInterstitialKey, String theBannerKey) {
        this.activity = theActivity;
        this.appId = theAppID;
        this.state = AdsState.NONE;
        this.rewardedLoaded = false;
        this.nativeLoaded = false;
        this.ads = theAds;
        this.rewardedKey = theRewardedKey;
        this.nativeKey = theNativeKey;
        this.interstitialDisplayer = null;
        this.rewardEarned = false;

        this.pools = new LinkedList<InterstitialMediator>();
        this.pools.add(new InterstitialMediator(AdsSettings.ADS_DEFAULT_INTERSTITIAL, this.ads, theInterstitialKey));

        // Expected form: {"ids":[{"pool":..., "id":...}, ...]}. A missing field stops parsing at
        // that entry; pools added before it are kept.
        JSONObject jAdsPools = theAds.GetServices().GetSettings().GetSettingJSON("admob_pool");
        this.bannerKey = theBannerKey;

        if(jAdsPools != null) {
            try {
                JSONArray jAdsPoolsList = jAdsPools.getJSONArray("ids");

                for(int j = 0; j < jAdsPoolsList.length(); ++j) {
                    JSONObject jObj = jAdsPoolsList.getJSONObject(j);
                    this.pools.add(new InterstitialMediator(jObj.getString("pool"), this.ads, jObj.getString("id")));
                    GSLogger.d("AdmobIntegration: constructor: Loaded admob " + jObj.getString("pool") + " / " + jObj.getString("id"));
                }
            } catch (Exception e) {
                GSLogger.w("AdmobIntegration: constructor: Failed to load admob pools: " + e.getMessage());
            }
        }

        theActivity.runOnUiThread(() -> {
            // Same max rule as isAdmobOnly, but value 1 turns on the mediation setup and does not
            // switch off rewarded ads.
            if (Math.max(AdmobIntegration.this.ads.GetServices().GetSettings().GetSettingInt("admob_only", 0), AdmobIntegration.this.ads.GetServices().GetSettings().GetSettingInt("admob_only2", 0)) == 1) {
                AdmobIntegration.this.initMediations(AdmobIntegration.this.ads, theActivity);
            }
            
            // The completion listener only logs each adapter's state and description along with
            // the SDK version.
            MobileAds.initialize(theActivity, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus theInitStatus) {
                    GSLogger.d("AdmobIntegration: onInitializationComplete: checking adapter status map...");
                    if (theInitStatus == null) {
                        return;
                    }
                    for (Map.Entry<String, AdapterStatus> entry : theInitStatus.getAdapterStatusMap().entrySet()) {
                        AdapterStatus value = entry.getValue();
                        GSLogger.d("AdmobIntegration: onInitializationComplete: adapter = " + entry.getKey() + ", state = " + (value == null || value.getInitializationState() == null ? "null" : value.getInitializationState().name()) + ", desc = " + (value == null ? "null" : value.getDescription()) + "version = " + MobileAds.getVersion());
                    }
                }
            });

            // The test device list is set before the first load below, so those requests already
            // carry it.
            if (AdsSettings.TEST_DEVICE_ID_ADMOB != null && !AdsSettings.TEST_DEVICE_ID_ADMOB.isEmpty()) {
                List<String> testDeviceIds = Collections.singletonList(AdsSettings.TEST_DEVICE_ID_ADMOB);
                RequestConfiguration configuration = new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
                MobileAds.setRequestConfiguration(configuration);
            }
            // Order matters: createRewarded builds the callback that loadRewardedVideo passes to
            // the SDK, and both run in this same UI task.
            AdmobIntegration.this.createRewarded();
            AdmobIntegration.this.loadRewardedVideo();
            AdmobIntegration.this.loadNative();
            AdmobIntegration.this.createBanners();
        });
    }

    /**
     * Linear search returning the first match; since the default pool is first, a configured pool
     * with the same ID is never found. An unknown ID returns null.
     */
    public InterstitialMediator findPool(String thePoolID) {
        for (InterstitialMediator pool : this.pools) {
            if (pool.getPool().equals(thePoolID)) return pool;
        }
        return null;
    }

    /**
     * The listener and displayer are stored before the UI post, because the full screen callbacks
     * read them from the fields while the show is running.
     */
    public void showVideo(final Activity theMainActivity, AdsDisplayListener theListener, AdmobRewardedDisplayer theDisplayer) {
        this.displayListener = theListener;
        this.displayer = theDisplayer;

        theMainActivity.runOnUiThread(() -> {
            // The ready check runs on the UI thread, at show time, so an ad that expired or was
            // already shown in between is caught here.
            if (AdmobIntegration.this.isRewardedReady()) {
                AdmobIntegration.this.rewardedAd.setFullScreenContentCallback(AdmobIntegration.this.fullScreenCallback);
                AdmobIntegration.this.rewardedAd.show(AdmobIntegration.this.activity, AdmobIntegration.this.rewardListener);
            } else {
                // When no ad is ready, the caller is told it failed and the displayer is closed as
                // unsuccessful. No reload is queued on this path.
                if (AdmobIntegration.this.displayListener != null) {
                    AdmobIntegration.this.displayListener.OnVideoFailed("Video is not prepared for displayer");
                }
                AdmobIntegration.this.ads.DisplayerFinished(AdmobIntegration.this.displayer, false, false);
                AdmobIntegration.this.displayListener = null;
                AdmobIntegration.this.displayer = null;
            }
        });
    }

    public void initMediations(GSAds theAds, Activity theActivity) {
        GSLogger.d("AdmobIntegration: InitMediations: ADMOB initing mediations");

        Class<?> clazz;
        try {
            // Without the GSAdmob class the whole mediation setup is skipped.
            clazz = Class.forName("com.jalnolix.gsadmob.GSAdmob");
        } catch (Exception e) {
            GSLogger.d("AdmobIntegration: InitMediations: Can't find ADMOB mediation, skipping");
            return;
        }

        try {
            // GSAdmob needs a public no-argument constructor. If creating it throws, the method
            // returns and the Vungle setup below is skipped as well.
            Object clazzCallbacks = clazz.getConstructor().newInstance();
            if (clazzCallbacks instanceof ActivityLifecycleListener) {
                theAds.AddActivityLifecycleListener((ActivityLifecycleListener) clazzCallbacks);
            } else {
                GSLogger.e("AdmobIntegrations: InitMediations: Can't settle GSAdmob as lifecycle listener - instance doesn't implement interface");
            }
        } catch (Exception e) {
            GSLogger.e("AdmobIntegration: InitMediations: Cannot settle ADMOB's lifecycle listener mediation due to an exception: " + e.getMessage());
            return;
        }

        String vungleKey = theAds.GetServices().GetSettings().GetSettingString("admob_vungle", "");
        if (vungleKey != null && !vungleKey.isEmpty()) {
            try {
                GSLogger.d("AdmobIntegration: InitMediations: ADMOB found inner class");
                // InitVungleMediation is called with a null receiver, so it must be a static
                // method of GSAdmob taking the key string. Failures are only logged.
                Method method = clazz.getMethod("InitVungleMediation", String.class);
                method.invoke(null, vungleKey);
                GSLogger.d("AdmobIntegration: InitMediations: ADMOB inner class run");
            } catch (Exception e) {
                GSLogger.d("AdmobIntegration: InitMediations: Can't create admob by reflection: " + e.getMessage());
            }
        }

        String mopubKey = theAds.GetServices().GetSettings().GetSettingString("admob_mopub", "");
        // A non-empty admob_mopub setting is not used for setup; it only raises an alert so the
        // setting gets turned off.
        if (mopubKey != null && !mopubKey.isEmpty()) {
            theAds.GetServices().AlertError("AdmobIntegration: InitMediations: attempt init deprecated Mopub mediation, please switch off in settings", "admob_integration_mopub");
        }
        
        GSLogger.d("AdmobIntegration: InitMediations: ADMOB inited mediations");
    }

    /**
     * Returns the app ID given to the constructor.
     */
    @Override
    public String getPool() {
        return this.appId;
    }

    /**
     * The reload runs after a no-fill, before any ad has loaded, or when the last ad is used up
     * and no load is pending. Example: after a dismissal the state is LOADING, so no load is
     * added. Note: while rewardedAd is still null, the middle clause is true even during LOADING,
     * so every call starts another request.
     */
    @Override
    public void onSessionPause() {
        if (this.state == AdsState.NO_FILL || this.rewardedAd == null || (!this.rewardedLoaded && this.state != AdsState.LOADING)) {
            this.requestVideoWithDelay();
        }
    }

    /**
     * Same reload rule as onSessionPause, applied when a new session starts.
     */
    @Override
    public void OnNewSession() {
        if (this.state == AdsState.NO_FILL || this.rewardedAd == null || (!this.rewardedLoaded && this.state != AdsState.LOADING)) {
            this.requestVideoWithDelay();
        }
    }

    /**
     * Same reload rule, applied when connectivity returns, so a load that failed offline gets
     * retried.
     */
    @Override
    public void OnInternetAvailable() {
        if (this.state == AdsState.NO_FILL || this.rewardedAd == null || (!this.rewardedLoaded && this.state != AdsState.LOADING)) {
            this.requestVideoWithDelay();
        }
    }

    @Override
    public void SetUserID(String theUserID) {
    }

    @Override
    public void SetUserCountry(String theCountry) {
    }

    @Override
    public void SetDaysSinceInstall(int theDaysSinceInstall) {
    }

    @Override
    public void SetUserIap(boolean theIap) {
    }

    @Override
    public void SetUserOrganic(boolean theOrganic) {
    }

    @Override
    public void setTestMode(boolean theCanLoad) {
    }

    /**
     * Returns a bidder for the slot ID, or null in AdMob-only mode so the slot gets no AdMob
     * rewarded bid.
     */
    @Override
    public Bidder getRewardedDisplayer(AdsSlot theSlot, String theVideo) {
        if (this.isAdmobOnly()) {
            return null;
        }
        return new AdmobRewardedBidder(theSlot.GetID());
    }

    @Override
    public void showInterstitial(String thePool, AdsSlotInterstitial theSlot, AdsInterstitialType theType) {
        // ANY adds bidders for both kinds; the native bidder is added only when a native ad unit
        // is set.
        if (theType == AdsInterstitialType.NATIVE || theType == AdsInterstitialType.ANY) {
            if (this.nativeKey != null && !this.nativeKey.equals("")) {
                theSlot.AddBidder(new AdmobNativeBidder());
            }
        }

        if (theType == AdsInterstitialType.INTERSTITIAL || theType == AdsInterstitialType.ANY) {
            // A pool that is unknown or has no key gives no interstitial bidder; an idle pool
            // starts loading before its bidder is added.
            InterstitialMediator pool = this.findPool(thePool);

            if (pool != null && pool.hasInterstitialKey()) {
                if (pool.isIdle()) {
                    pool.loadInterstitial(this.activity);
                }
                theSlot.AddBidder(new AdmobInterstitialBidder(pool));
            }
        }
    }

    /**
     * Only logs when the SDK's test-device answer differs from whether a test device ID is set;
     * the request itself is not changed, and any exception is logged and ignored.
     */
    private void checkAdRequestTest(final AdRequest theAdRequest) {
        try {
            boolean shouldTest = AdsSettings.TEST_DEVICE_ID_ADMOB != null && !AdsSettings.TEST_DEVICE_ID_ADMOB.isEmpty(), isTest = (this.activity != null && theAdRequest.isTestDevice(this.activity.getApplicationContext()));
            if (shouldTest != isTest) {
                GSLogger.w("AdmobIntegration: CheckAdRequestIfTest: ad request test status (" + isTest + ") doesn't match requested (test device settled: " + AdsSettings.TEST_DEVICE_ID_ADMOB + ")");
            }
        } catch (Exception e) {
            GSLogger.w("AdmobIntegration: CheckAdRequestIfTest: exception arised: " + e.getMessage());
        }
    }

    /**
     * Needs non-null media and AdChoices containers, a non-empty clickable list, and, for ads
     * without video, at least one image. Each created view is kept in theDisplayer.views so
     * onNativeFinished can detach it later.
     */
    public void showNativeAd(Activity theMainActivity, AdmobNativeDisplayer theDisplayer, ViewGroup theIconPlace, ViewGroup theAdChoicePlace, ViewGroup theMediaPlace, List<View> theClickable) {
        theDisplayer.views = new LinkedList<>();
        NativeAd ad = theDisplayer.nativeAd;

        NativeAdView adView = new NativeAdView(theMainActivity);
        theDisplayer.views.add(adView);

        final MediaContent content = ad.getMediaContent();

        // The icon is optional; with no icon container, no icon view is created.
        if (theIconPlace != null) {
            ImageView icon = new ImageView(theMainActivity);
            theIconPlace.addView(icon);
            theDisplayer.views.add(icon);
            adView.setIconView(icon);
            ((ImageView) adView.getIconView()).setImageDrawable(ad.getIcon().getDrawable());
        }

        boolean hasVideo = false;
        try {
            hasVideo = content.hasVideoContent(); // may throw; treated as no video
        } catch (Exception e) {
            GSLogger.d("AdmobIntegration: ShowNativeAd: exception on getting video content: " + e.getMessage());
        }
        // Video ads get a MediaView; other ads show their first image in an ImageView.
        if (hasVideo) {
            GSLogger.d("AdmobIntegration: ShowNativeAd: Ad has video content");
            MediaView media = new MediaView(theMainActivity);
            theDisplayer.views.add(media);
            theMediaPlace.addView(media);
            adView.setMediaView(media);
        } else {
            GSLogger.d("AdmobIntegration: ShowNativeAd: Ad has no video content");
            ImageView image = new ImageView(theMainActivity);
            theDisplayer.views.add(image);
            theMediaPlace.addView(image);

            adView.setImageView(image);
            image.setImageDrawable(ad.getImages().get(0).getDrawable());
        }

        AdChoicesView adChoice = new AdChoicesView(theMainActivity);
        theDisplayer.views.add(adChoice);
        theAdChoicePlace.addView(adChoice);
        adView.setAdChoicesView(adChoice);

        // The NativeAdView is placed in the media container too, and setNativeAd comes last so it
        // registers the ad after all asset views are set.
        theMediaPlace.addView(adView);
        adView.setCallToActionView(theClickable.get(0));
        adView.setNativeAd(ad);
    }

    /**
     * Replaces the stored GSAds with the one passed in, then hands the show to the pool's
     * mediator.
     */
    public void showInterstitial(GSAds theAds, Activity theMainActivity, AdsDisplayInterstitialListener theListener, AdmobInterstitialDisplayer theDisplayer, InterstitialMediator theInsterstitial) {
        GSLogger.d("AdmobIntegration: ShowInterstitial: Showing admob interstitial from pool: " + theInsterstitial.getPool());
        this.ads = theAds;
        theInsterstitial.showInterstitial(theMainActivity, theListener, theDisplayer);
    }

    public void showNative(Activity theMainActivity, AdsDisplayInterstitialListener theListener, 
        AdmobNativeDisplayer theDisplayer, ViewGroup theIconPlace, ViewGroup theAdChoicePlace, 
        ViewGroup theMediaPlace, List<View> theClickable) {
        // The listener is stored before the views are built, so the native AdListener can report
        // the impression or failure of this show.
        this.interstitialListener = theListener;
        this.interstitialDisplayer = theDisplayer;
        GSLogger.d("AdmobIntegration: ShowNative: Showing native ad");
        this.showNativeAd(theMainActivity, theDisplayer, theIconPlace, theAdChoicePlace, theMediaPlace, theClickable);
    }

    public void onNativeFinished(AdmobNativeDisplayer theDisplayer) {
        GSLogger.d("AdmobIntegration: OnNativeFinished: Removing views");
        // Only views that still have a ViewGroup parent are removed; detached ones are skipped.
        for (View item : theDisplayer.views) {
            ViewParent parent = item.getParent();
            if (parent != null && parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(item);
                continue;
            }
        }
        theDisplayer.views = new LinkedList<>();

        
        // Starts loading the next native ad before clearing the listener, so the next show has a
        // fresh ad ready.
        this.loadNative();

        GSLogger.d("AdmobIntegration: OnNativeFinished: Removed adchoice views");
        this.interstitialListener = null;
        this.interstitialDisplayer = null;
    }

    /**
     * Name of the mediation adapter class that served the ad, used in logs and paid events.
     */
    private String getMediationAdapter(RewardedAd theRewardedAd) {
        return theRewardedAd.getResponseInfo().getMediationAdapterClassName();
    }

    @Override
    public void OnActivityResult(int requestCode, int resultCode, Intent data) { }
}
