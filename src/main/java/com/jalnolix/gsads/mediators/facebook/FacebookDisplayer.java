/*
 * Wraps one Facebook RewardedVideoAd for a won rewarded slot. RequestVideo builds and loads the ad
 * on the mediator's activity UI thread and answers the request callback on load or on error.
 * ShowVideo records the bidder's win, stores the game's listener and GSAds, and shows the ad. The
 * ad's listener then turns impression, completion, click and close events into calls on the game
 * listener and reports the outcome to GSAds.DisplayerFinished. The listener field is set only
 * while a show is running and is cleared when it ends; after that, close and impression events are
 * ignored and errors go back to the request callback.
 */
package com.jalnolix.gsads.mediators.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;
import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsads.RequestCallback;
import com.jalnolix.gsads.rewarded.AdsDisplayListener;
import com.jalnolix.gsads.rewarded.AdsDisplayer;
import com.jalnolix.gsads.rewarded.AdsSlot;
import com.jalnolix.gsads.rewarded.Bidder;
import com.jalnolix.gsservices.utils.GSLogger;

/**
 * Loads and shows the Facebook rewarded video of the mediator's ad slot. The ad is loaded in
 * RequestVideo, after the bidder has won.
 */
public class FacebookDisplayer implements AdsDisplayer {
    private FacebookMediator mediator;
    private AdsSlot slot;
    private FacebookBidder bidder;
    private AdsDisplayListener listener;
    private GSAds ads;
    private RewardedVideoAd rewardedAd;
    private boolean completed;
    private boolean clicked;

    public FacebookDisplayer(FacebookMediator theMediator, AdsSlot theSlot, Bidder theBidder) {
        mediator = theMediator;
        slot = theSlot;
        bidder = (FacebookBidder) theBidder;
    }

    @Override
    public String GetAdID() {
        // GetAdID and GetFID both return empty strings.
        return "";
    }

    @Override
    public String GetFID() {
        return "";
    }

    @Override
    public boolean IsVideoPrepared() {
        // False before RequestVideo has created an ad object, and until the SDK reports that
        // object loaded.
        return rewardedAd != null && rewardedAd.isAdLoaded();
    }

    @Override
    public boolean IsOutofTime() {
        // Always false; expiry is not tracked here.
        return false;
    }

    @Override
    public AdsSlot GetSlot() {
        return slot;
    }

    @Override
    public String GetPlacement() {
        return mediator.getAdSlotId();
    }

    @Override
    public Bidder GetBidder() {
        return bidder;
    }

    @Override
    public void OnActivityResult(int theRequestCode, int theResultCode, Intent theData) {
    }

    @Override
    public void RequestVideo(final Context theContext, final RequestCallback theListener) {
        final FacebookDisplayer displayer = this;
        // Creating and loading the Facebook ad is posted to the mediator's activity UI thread.
        mediator.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each request replaces the previous ad object, so IsVideoPrepared and ShowVideo
                // follow the newest load.
                rewardedAd = new RewardedVideoAd(theContext, mediator.getAdSlotId());
                rewardedAd.loadAd(rewardedAd.buildLoadAdConfig().withAdListener(new RewardedVideoAdListener() {
                    @Override
                    public void onAdLoaded(Ad ad) {
                        theListener.OnRequestCompleted();
                    }

                    @Override
                    public void onError(Ad ad, AdError adError) {
                        // Before a show the request fails; during a show the video does.
                        if (listener == null) {
                            theListener.OnRequestFailed(adError.getErrorMessage());
                        } else {
                            listener.OnVideoFailed(adError.getErrorMessage());
                            // A failed show reports no completion and no click to GSAds, and the
                            // mediator is reported failed under FB.
                            ads.DisplayerFinished(displayer, false, false);
                            ads.Failed(mediator, "FB");
                            // Cleared so that later events of this ad no longer reach the game.
                            listener = null;
                        }
                    }

                    @Override
                    public void onAdClicked(Ad ad) {
                        // Only recorded here; it reaches GSAds through DisplayerFinished when the
                        // video closes.
                        clicked = true;
                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {
                        // An impression outside a show has no listener to tell.
                        if (listener != null) {
                            listener.OnVideoStarted();
                        }
                    }

                    @Override
                    public void onRewardedVideoCompleted() {
                        completed = true;
                    }

                    @Override
                    public void onRewardedVideoClosed() {
                        // The reward is earned only when the video completed before closing.
                        if (listener != null) {
                            if (completed) {
                                listener.OnVideoFinished();
                            } else {
                                listener.OnVideoCancelled();
                            }
                            // Example: watched to the end and clicked gives OnVideoFinished and
                            // DisplayerFinished(this, true, true); closed early without a click
                            // gives OnVideoCancelled and DisplayerFinished(this, false, false).
                            ads.DisplayerFinished(displayer, completed, clicked);
                            listener = null;
                        }
                    }
                }).build());
            }
        });
    }

    @Override
    public void ShowVideo(GSAds theAds, Activity theMainActivity, AdsDisplayListener theListener) {
        // The win is recorded before the show is tried, so it counts even when the show then
        // fails.
        bidder.recordWin(theMainActivity);
        listener = theListener;
        ads = theAds;
        // Reset per show so that a previous video's completion or click is not carried over.
        completed = false;
        clicked = false;
        // With no ad object, or when show() returns false, the show fails at once with the same
        // reports as an error during a show.
        if (rewardedAd == null || !rewardedAd.show()) {
            GSLogger.d("Failed to show fb: not loaded");
            listener = null;
            theListener.OnVideoFailed("Video is not prepared for displayer");
            theAds.DisplayerFinished(this, false, false);
            theAds.Failed(mediator, "FB");
        }
    }
}
