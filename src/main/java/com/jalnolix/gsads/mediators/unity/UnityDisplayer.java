package com.jalnolix.gsads.mediators.unity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsads.RequestCallback;
import com.jalnolix.gsads.mediators.FloorPlacement;
import com.jalnolix.gsads.rewarded.AdsDisplayListener;
import com.jalnolix.gsads.rewarded.AdsDisplayer;
import com.jalnolix.gsads.rewarded.AdsSlot;
import com.jalnolix.gsads.rewarded.Bidder;
import com.jalnolix.gsservices.utils.GSLogger;

/**
 * shows unity rewarded video through the unity integration
 */
public class UnityDisplayer implements AdsDisplayer {

    /**
     * main integration
     */
    private UnityIntegration integration;

    /**
     * parent slot link - just on case of errors in showVideo (in requestVideo
     * you can see OnFailed(slot) callbacks etc)
     */
    private GSAds ads;
    private AdsSlot slot;

    /**
     * bidder, that was called if some - used for statistics and events tracing
     */
    private UnityBidder bidder;

    /**
     * display listener: supports show events
     */
    private AdsDisplayListener listener;

    /**
     * theBidder must be a UnityBidder, otherwise the cast throws. ads stays null until ShowVideo.
     */
    public UnityDisplayer(UnityIntegration theIntegration, AdsSlot theSlot, Bidder theBidder) 
    {
        integration = theIntegration;
        slot = theSlot;
        bidder = (UnityBidder) theBidder;
    }

    // ------------------ STATE INQUIRE METHODS --------------- 

    @Override
    public String GetAdID() {
        return "";
    }

    @Override
    public String GetFID() 
    {
        return ""; // no Facebook ID
    }

    @Override
    public Bidder GetBidder() {
        return bidder; // backreferencing to bidder 
    }

    @Override
    public String GetPlacement() 
    {
    	try
    	{
    		// getBestPlacement returns null when nothing is ready. The resulting exception falls
    		// back to "UNITY".
    		FloorPlacement pl = integration.getBestPlacement();    	
    		return pl.placementId;	
    	}
    	catch (Exception e)
    	{
    		return "UNITY";
    	}
    }

	@Override
	public AdsSlot GetSlot() 
	{
		return slot;
	}

    @Override
    public boolean IsOutofTime() {
        return integration.isOutOfTime();
    }

    @Override
    public boolean IsVideoPrepared() {
        return integration.isAdReady();
    }

    // ---------------- STATE CHANGE METHODS ------------------

    @Override
    public void OnActivityResult(int requestCode, int resultCode, Intent data) 
    {    	
    }

    @Override
    /** nothing to do here: we have already loaded or not */
    public void RequestVideo(Context theContext, RequestCallback theListener) 
    {
        // there is nothing to load here: unity mediator does all work 
        if (integration.isAdReady()) {
            // Readiness is the integration's shared state, not anything this displayer loaded.
            theListener.OnRequestCompleted();
        } else {
            theListener.OnRequestFailed("Video is not prepared for displayer");
        }
    }

    // ----------------- PUBLIC CALLBACKS AND EVENTS -----------

    public void notifyFinished(boolean wasClicked) {
        // listener and ads are set only in ShowVideo, so notifications before a show are only
        // logged.
        if (listener != null) {
            GSLogger.d("UnityAds OnVideoFinished listener notified");
            listener.OnVideoFinished();
            ads.DisplayerFinished(this, true, wasClicked);
        } else {
            GSLogger.d("UnityAds OnVideoFinished - but no listener");
        }
    }

    public void notifyCancelled() {
        if (listener != null) {
            listener.OnVideoCancelled();
            ads.DisplayerFinished(this, false, false);
        } else {
            GSLogger.d("UnityAds OnVideoCancelled - but no listener");
        }
    }

    public void notifyFailed(String theReason) {
        if (listener != null) {
            listener.OnVideoFailed(theReason);
            // pass "failure" - this will handle video displayer failures for
            // fail-safe mode
            ads.DisplayerFinished(this, false, false);
            // The integration is reported as failed after the displayer is finished.
            ads.Failed(integration, "UNITY");
        } else {
            GSLogger.d("UnityAds OnVideoFailed - but no listener");
        }
    }

    // ----------------- COMMANDS TO UNITY ADS RESPONSIBLE METHODS ---------

    // callbacks are in integration
    @Override
    public void ShowVideo(GSAds theAds, Activity theMainActivity, AdsDisplayListener theListener) 
    {
    	try
    	{
    		// The win is counted before showing, so a show that fails still counts.
    		bidder.recordWin(theMainActivity); // just wins counting
    		
            listener = theListener;
            this.ads = theAds;

            // Started is signalled before the SDK call. Later failures arrive through
            // notifyFailed.
            theListener.OnVideoStarted();
            integration.showVideo(theMainActivity, this, integration.getBestPlacement());

    	}
    	catch (Exception e)
    	{
    		GSLogger.d("Failed to show unity: " + e.getMessage());
    		listener.OnVideoFailed(e.getMessage());
    		this.ads.DisplayerFinished(this, false, false);
    	}		
    }
}
