/*
 * Native-ad bidder backed by the shared Admob integration. bindSlot finds the integration among
 * the slot's ads. requestBid polls the integration's native-loaded state on a GSAsync task for up
 * to about one second, then reports a fixed native bid or a failure. getDisplayer wraps the
 * integration in an AdmobNativeDisplayer for the winning slot.
 */
package com.jalnolix.gsads.mediators.admob;

import com.jalnolix.gsads.GSAdsCallbacks;
import com.jalnolix.gsads.interstitial.AdsDisplayerInterstitial;
import com.jalnolix.gsads.interstitial.AdsSlotInterstitial;
import com.jalnolix.gsads.interstitial.InterstitialBidder;
import com.jalnolix.gsads.interstitial.auctions.AuctionBid;
import com.jalnolix.gsads.interstitial.auctions.InterstitialAuction;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.utils.GSAsync;
import com.jalnolix.gsservices.utils.GSLogger;

public class AdmobNativeBidder implements InterstitialBidder {
    /**
     * Null until bindSlot finds an Admob integration; requestBid reads it on the background task,
     * so bindSlot must run first.
     */
    public AdmobIntegration integration;

    @Override
    public void reset() {

    }

    @Override
    public void bindSlot(AdsSlotInterstitial theSlot)
    {
        // The loop does not stop at the first match, so the last Admob integration registered is
        // the one kept.
        for (GSAdsCallbacks cIntegration : theSlot.GetAds().GetIntegrations())
        {
            if (cIntegration instanceof AdmobIntegration)
            {
                integration = (AdmobIntegration)cIntegration;
            }
        }

        if (integration == null)
        {
            GSLogger.w("Can't bind admob bidder to slot - no integration registered");
        }
        else
        {
            GSLogger.d("AdmobBidderNative binded to slot");
        }
    }

    @Override
    public void onAuctionLost(InterstitialBidder.BidResultType theReason)
    {

    }

    @Override
    public void requestBid(final InterstitialAuction auction)
    {
        final AdmobNativeBidder link = this;

        new GSAsync(new Runnable()
        {
            @Override
            public void run()
            {

                // Ten polls of 100 ms give at most about one second. The loop only ends early when
                // the ad loads, with no check on a failed load.
                int cMaxWait = 10;
                while (!integration.isNativeLoaded() && cMaxWait > 0)
                {
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (Exception tex)
                    {

                    }
                    cMaxWait--;
                }

                // The bid fails when the native ad is still not loaded after the last poll.
                if (!integration.isNativeLoaded())
                {
                    auction.onBidFailed(link, "Native is not created");
                }
                else
                {
                    // The bid is a fixed settings constant for native ads.
                    auction.onBidResult(link, AdsSettings.BID_NATIVE_ADMOB, 1);
                }
            }
        });
    }

    @Override
    public AdsDisplayerInterstitial getDisplayer(AuctionBid theResult)
    {
        return new AdmobNativeDisplayer(integration, theResult.slot, this);
    }

    @Override
    public String getName()
    {
        return "ADMOB-N";
    }
}
