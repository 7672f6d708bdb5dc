/*
 * Shows the cached in-house video under a promo id supplied by the caller. It uses the same
 * GSInhouseActivity launch and result handling as the cached displayer, but has no slot or bidder.
 * It always claims to be prepared, while RequestVideo checks the shared InhouseCache. Unlike the
 * cached displayer, ShowVideo records the show only on its own integration, keyed by the cache's
 * request id.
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

public class PromoVideoDisplayer implements AdsDisplayer {

    private Context context;
    private GSAds ads;
    private AdsDisplayListener listener;
    private String promoId;
    private GSIntegration integration;

    public PromoVideoDisplayer(
                                GSIntegration theIntegration,
                                String thePromoID) {
        integration = theIntegration;
        promoId = thePromoID;
    }

    @Override
    public String GetAdID() {
        // A non-empty promo id given to the constructor wins over the cached video id.
        if (promoId != null && !promoId.isEmpty()) return promoId;
        return integration.getCache().getDefaultAdId();
    }

    @Override
    public String GetFID() {
        // The final id is passed through without the null-to-empty fallback the cached displayer
        // applies.
        return integration.getCache().getFid();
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
        // Callers get null for both slot and bidder from this displayer.
        return null;
    }

    @Override
    public String GetPlacement() {
        return "";
    }

    @Override
    public Bidder GetBidder() {
        return null;
    }

    @Override
    public void OnActivityResult(int theRequestCode, int theResultCode, Intent theData) {
        // Results are handled only for GS_REQUEST_CODE and only after ShowVideo has set ads and
        // listener; otherwise nothing happens.
        if (theRequestCode == AdsSettings.GS_REQUEST_CODE && ads != null) {
            boolean isPlayed = false;
            boolean isClicked = false;
            // Example: RESULT_OK with give_reward=1 and give_clicked=1 reports OnVideoFinished and
            // passes isPlayed and isClicked both true to GSAds.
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
                // RESULT_CANCELED is a cancel; any other non-OK code is a failure with a fixed
                // reason. Both leave isPlayed false.
                if (theResultCode == Activity.RESULT_CANCELED) {
                    listener.OnVideoCancelled();
                } else {
                    listener.OnVideoFailed("Failed due to some technical issues");
                }
            }

            ads.DisplayerFinished(this, isPlayed, isClicked);
            // Resetting after every result, whatever its outcome, discards the shown ad and starts
            // a new bid.
            this.integration.getCache().reset();
        }

    }

    @Override
    public void RequestVideo(Context theContext, RequestCallback theListener) {
        if (integration.getCache().isReady()) theListener.OnRequestCompleted();
        else theListener.OnRequestFailed("Video is not prepared for displayer");
    }

    @Override
    public void ShowVideo(GSAds theAds, Activity theMainActivity, AdsDisplayListener theListener) {
        ads = theAds;
        listener = theListener;
        context = theMainActivity;

        Intent intent = new Intent(context, GSInhouseActivity.class);
        // The file paths are built from the cache's ids, not from the promo id. gs_ad_id below
        // also sends the cached video id rather than GetAdID's result.
        intent.putExtra("gs_video_url",
                context.getCacheDir().getAbsolutePath() + "/" + integration.getCache().getDefaultAdId() + ".mp4");
        intent.putExtra("gs_final_url",
                "file://" + context.getCacheDir().getAbsolutePath() + "/" + this.integration.getCache().getFid() + "/index.html");
        intent.putExtra("gs_meta_url",
                context.getCacheDir().getAbsolutePath() + "/" + this.integration.getCache().getFid() + "/meta.json"
        );
        intent.putExtra("gs_ad_id", this.integration.getCache().getDefaultAdId());
        intent.putExtra("gs_app_id", ads.GetProjectID());
        intent.putExtra("gs_ad_mode", 0);

        theMainActivity.startActivityForResult(intent, AdsSettings.GS_REQUEST_CODE);
        // The count goes only to this integration, under the cache's request id; the promo id is
        // not used as the key.
        this.integration.recordShow(this.integration.getCache().getDefaultFid());

        listener.OnVideoStarted();
    }

}
