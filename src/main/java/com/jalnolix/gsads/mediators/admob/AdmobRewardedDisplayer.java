/*
 * Exposes an Admob rewarded video through the AdsDisplayer interface. Readiness and the placement
 * key come from the integration. RequestVideo only checks readiness and succeeds or fails at once.
 * ShowVideo records a win on the bidder and then hands the activity and listener to the
 * integration's showVideo.
 */
package com.jalnolix.gsads.mediators.admob;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsads.RequestCallback;
import com.jalnolix.gsads.rewarded.AdsDisplayListener;
import com.jalnolix.gsads.rewarded.AdsDisplayer;
import com.jalnolix.gsads.rewarded.AdsSlot;
import com.jalnolix.gsads.rewarded.Bidder;
import com.jalnolix.gsservices.utils.GSLogger;

public class AdmobRewardedDisplayer implements AdsDisplayer {
    private AdmobIntegration integration;
    private AdmobRewardedBidder bidder;
    private AdsSlot slot;
    private AdsDisplayListener listener;
    private GSAds ads;

    public AdmobRewardedDisplayer(AdmobIntegration theIntegration, AdsSlot theSlot, Bidder theBidder)
    {
        integration = theIntegration;
        slot = theSlot;
        // The cast means only an AdmobRewardedBidder may be passed; any other Bidder throws
        // ClassCastException here.
        bidder = (AdmobRewardedBidder)theBidder;
    }

    @Override
    public Bidder GetBidder() {
        return bidder;
    }

    @Override
    public String GetPlacement()
    {
        return integration.getRewardedKey();
    }

    @Override
    public String GetAdID() {
        return "";
    }

    @Override
    public String GetFID() {
        return "";
    }

    @Override
    public AdsSlot GetSlot()
    {
        return slot;
    }

    @Override
    public boolean IsVideoPrepared() {
        return integration.isRewardedReady();
    }

    @Override
    public void RequestVideo(Context theContext, RequestCallback theListener) {
        // Nothing is loaded here; readiness depends entirely on the integration's rewarded state.
        if (integration.isRewardedReady())
        {
            theListener.OnRequestCompleted();
        }
        else
        {
            theListener.OnRequestFailed("Video is not prepared for displayer");
        }
    }

    @Override
    public void ShowVideo(GSAds theAds, Activity theMainActivity, AdsDisplayListener theListener)
    {
        try
        {
            // The win is recorded before the show attempt, so it still counts if showVideo then
            // throws.
            bidder.recordWin(theMainActivity);
            listener = theListener;
            ads = theAds;
            integration.showVideo(theMainActivity, theListener, this);
        }
        catch (Exception ex)
        {
            GSLogger.d("Failed to show vungle: "+ex.getMessage());
            // On an exception the stored listener is told the video failed, and the ads object is
            // told this displayer finished, with both flags false.
            listener.OnVideoFailed(ex.getMessage());
            ads.DisplayerFinished(this, false, false);
        }
    }

    @Override
    public boolean IsOutofTime() {
        return false;
    }

    @Override
    public void OnActivityResult(int theRequestCode, int theResultCode, Intent theData) {

    }
}
