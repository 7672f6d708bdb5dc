/*
 * Shows the in-house ad that the integration's InhouseCache has prepared. ShowVideo builds an
 * intent for GSInhouseActivity that points at files in the app's cache directory, named from the
 * cache's ids. It starts that activity for a result, records the show on every GSIntegration held
 * by the GSAds, and then signals the start. The host must forward its activity results to
 * OnActivityResult, which turns the result into listener callbacks, reports to GSAds and resets
 * the cache so the next ad is prepared. ShowVideo must run first, because ads and listener are
 * assigned only there.
 */
package com.jalnolix.gsads.mediators.gs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsads.GSAdsCallbacks;
import com.jalnolix.gsads.RequestCallback;
import com.jalnolix.gsads.rewarded.AdsDisplayListener;
import com.jalnolix.gsads.rewarded.AdsDisplayer;
import com.jalnolix.gsads.rewarded.AdsSlot;
import com.jalnolix.gsads.rewarded.Bidder;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.utils.GSLogger;

public class CachedVideoDisplayer implements AdsDisplayer {

    private Context context;
    private GSAds ads;
    private AdsDisplayListener listener;
    private String requestId;
    private GSIntegration integration;
    private String projectId;
    private AdsSlot slot;
    private Bidder bidder;

    public CachedVideoDisplayer(String theProjectID,
                                String theReqID,
                                AdsSlot theSlot,
                                Bidder theBidder,
                                GSIntegration theIntegration) {
        projectId = theProjectID;
        requestId = theReqID;
        integration = theIntegration;
        slot = theSlot;
        bidder = theBidder;
    }

    @Override
    public String GetAdID() {
        // A null id from the cache becomes "", so callers always get a non-null string.
        // getAdIdOrDefault prefers the last bid's promo id and falls back to the cached video id.
        return integration.getCache().getAdIdOrDefault() == null ? "" :
                integration.getCache().getAdIdOrDefault();
    }

    @Override
    public String GetFID() {
        return integration.getCache().getFid() == null ? "" :
                integration.getCache().getFid();
    }

    @Override
    public boolean IsVideoPrepared() {
        // Readiness is reported through RequestVideo, which checks the cache, not through this
        // constant.
        return false;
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
        // Only results with GS_REQUEST_CODE that arrive after ShowVideo has set ads are handled.
        // Anything else is ignored, so the listener, still null before ShowVideo, is never
        // touched.
        if (theRequestCode == AdsSettings.GS_REQUEST_CODE && ads != null) {
            boolean isPlayed = false;
            boolean isClicked = false;
            // Example: RESULT_OK with give_reward=1 and give_clicked=0 gives OnVideoFinished,
            // isPlayed true and isClicked false. A null intent leaves both extras at 0, which
            // reports a cancel.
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
                // RESULT_CANCELED counts as a cancel and any other non-OK code counts as a
                // failure; both paths report the ad as not played.
                if (theResultCode == Activity.RESULT_CANCELED) {
                    listener.OnVideoCancelled();
                } else {
                    listener.OnVideoFailed("Failed due to some technical issues");
                }
            }

            // GSAds is told first; reset then clears the cached files and starts preparing the
            // next ad, so the ids used for this show are no longer valid afterwards.
            ads.DisplayerFinished(this, isPlayed, isClicked);
            this.integration.getCache().reset();
        }

    }

    @Override
    public void RequestVideo(Context theContext, RequestCallback theListener) {
        // Answers at once from the cache's state and starts no loading; a cache that is not ready
        // simply fails the request.
        if (integration.getCache().isReady()) theListener.OnRequestCompleted();
        else theListener.OnRequestFailed("Video is not prepared for displayer");
    }

    @Override
    public void ShowVideo(GSAds theAds, Activity theMainActivity, AdsDisplayListener theListener) {
        ads = theAds;
        listener = theListener;
        context = theMainActivity;

        Intent intent = new Intent(context, GSInhouseActivity.class);
        intent.putExtra("gs_video_url",
                context.getCacheDir().getAbsolutePath() + "/" + integration.getCache().getDefaultAdId() + ".mp4");
        intent.putExtra("gs_final_url",
                "file://" + context.getCacheDir().getAbsolutePath() + "/" + integration.getCache().getFid() + "/index.html");
        intent.putExtra("gs_meta_url",
                context.getCacheDir().getAbsolutePath() + "/" + integration.getCache().getFid() + "/meta.json");
        intent.putExtra("gs_ad_id", integration.getCache().getDefaultAdId());
        intent.putExtra("gs_app_id", ads.GetProjectID());
        intent.putExtra("gs_ad_mode", 0);

        // GS_REQUEST_CODE is the code OnActivityResult filters on, so the result comes back to
        // this displayer.
        theMainActivity.startActivityForResult(intent, AdsSettings.GS_REQUEST_CODE);
        // Each GSIntegration in the GSAds list records the show, not only this displayer's own.
        // The key is the bid's promo id or, without one, the cached request id.
        for (GSAdsCallbacks aCallback : theAds.GetIntegrations()) {
            if (aCallback instanceof GSIntegration) {
                ((GSIntegration) aCallback).recordShow(integration.getCache().getFidOrDefault());
            }
        }

        // The listener hears of the start only after the activity has been launched and the show
        // counted.
        listener.OnVideoStarted();
    }

}
