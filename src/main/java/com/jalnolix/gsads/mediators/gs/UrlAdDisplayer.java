/*
 * Shows a bid whose content is a web URL. ShowVideo opens GSInhouseActivity in mode 2 with the URL
 * as the final page and no video or metadata path. Nothing is downloaded, so RequestVideo
 * completes at once and IsVideoPrepared is always true. Results are handled as in the other
 * displayers and also reset the shared InhouseCache, which starts preparing the next in-house ad.
 */
package com.jalnolix.gsads.mediators.gs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsads.RequestCallback;
import com.jalnolix.gsads.rewarded.AdsDisplayListener;
import com.jalnolix.gsads.rewarded.AdsDisplayer;
import com.jalnolix.gsads.rewarded.AdsSlot;
import com.jalnolix.gsads.rewarded.Bidder;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.utils.GSLogger;

public class UrlAdDisplayer implements AdsDisplayer {

    protected Context context;
    protected GSIntegration integration;
    protected AdsSlot slot;
    protected Bidder bidder;
    protected String url;
    protected String promoId;
    protected AdsDisplayListener listener;
    protected GSAds ads;

    public UrlAdDisplayer(
            GSIntegration theIntegration,
            String theURL,
            AdsSlot theSlot,
            Bidder theBidder,
            String thePromoID)
    {
        integration = theIntegration;
        url = theURL;
        slot = theSlot;
        bidder = theBidder;
        promoId = thePromoID;
    }

    @Override
    public String GetAdID() {
        // The URL is used only when there is no promo id and must then be non-null. Example: a
        // 50-character URL yields its first 32 characters, while a 20-character URL is returned
        // whole.
        if (promoId != null && !promoId.isEmpty())
            return promoId;
        if (url.length() <= 32) return url;
        return url.substring(0, 32);
    }

    @Override
    public String GetFID() {
        // No cached files belong to a URL ad, so there is no final id.
        return "";
    }

    @Override
    public boolean IsVideoPrepared() {
        return true;
    }

    @Override
    public boolean IsOutofTime() {
        return false;
    }

    @Override
    public AdsSlot GetSlot() {
        return slot;
    }

    @Override
    public String GetPlacement() {
        return "";
    }

    @Override
    public Bidder GetBidder() {
        return bidder;
    }

    @Override
    public void OnActivityResult(int theRequestCode, int theResultCode, Intent theData) {
        // Results are ignored unless they carry GS_REQUEST_CODE and ShowVideo has already set ads
        // and listener.
        if (theRequestCode == AdsSettings.GS_REQUEST_CODE && ads != null) {
            boolean isPlayed = false;
            boolean isClicked = false;
            // Example: RESULT_OK with give_reward=0 reports OnVideoCancelled, and isClicked still
            // follows give_clicked.
            if (theResultCode == Activity.RESULT_OK) {
                GSLogger.d("Result code is OK, getting data");
                int giveResult = 0;
                if (theData != null) {
                    giveResult = theData.getIntExtra("give_reward", 0);
                }
                int clickResult = 0;
                if (theData != null) {
                    clickResult = theData.getIntExtra("give_clicked", 0);
                }
                GSLogger.d("Give result: " + giveResult);
                GSLogger.d("Click result: " + clickResult);
                isClicked = clickResult == 1;
                if (giveResult == 1) {
                    listener.OnVideoFinished();
                    isPlayed = true;
                }
                else {
                    listener.OnVideoCancelled();
                }
            } else {
                GSLogger.d("Result code is non-ok: " + theResultCode + " so video failed");
                if (theResultCode == Activity.RESULT_CANCELED) {
                    // RESULT_CANCELED counts as a cancel and any other non-OK code as a failure.
                    listener.OnVideoCancelled();
                } else {
                    listener.OnVideoFailed("Failed due to some technical issues");
                }
            }

            ads.DisplayerFinished(this, isPlayed, isClicked);
            // The cache is reset even though this ad used no cached files, so a fresh bid starts
            // after each URL ad.
            this.integration.getCache().reset();
        }

    }

    @Override
    public void RequestVideo(Context theContext, RequestCallback theListener) {
        // Completes synchronously with no check, because the URL needs no preparation.
        theListener.OnRequestCompleted();
    }

    @Override
    public void ShowVideo(GSAds theAds, Activity theMainActivity, AdsDisplayListener theListener) {
        ads = theAds;
        listener = theListener;
        context = theMainActivity;
        Intent intent = new Intent(context, GSInhouseActivity.class);
        intent.putExtra("gs_final_url",
                url);
        // gs_ad_id uses GetAdID, so without a promo id the activity receives at most the first 32
        // characters of the URL.
        intent.putExtra("gs_ad_id", GetAdID());
        intent.putExtra("gs_app_id", ads.GetProjectID());
        intent.putExtra("gs_ad_mode", 2);

        theMainActivity.startActivityForResult(intent, AdsSettings.GS_REQUEST_CODE);
        // The show is counted under promoId or, without one, under the URL, the keys the bidder
        // caps by.
        this.integration.recordShow(promoId != null && !promoId.isEmpty() ? promoId : url);

        // The listener is told only after the activity has started and the show has been counted.
        listener.OnVideoStarted();
    }
	
}
