/*
 * Interstitial bidder backed by the shared Admob integration and an InterstitialMediator. bindSlot
 * takes the integration from the slot's ads. requestBid polls the mediator on a GSAsync task until
 * it has loaded, has stopped loading, or the wait budget runs out, and then reports a fixed bid or
 * a failure to the auction. getDisplayer wraps the same integration and mediator in an
 * AdmobInterstitialDisplayer for the winning slot.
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

public class AdmobInterstitialBidder implements InterstitialBidder {
    /**
     * Null until bindSlot finds an Admob integration; getDisplayer passes on whatever value is
     * held.
     */
    public AdmobIntegration integration;
    public InterstitialMediator interstitial;

    public AdmobInterstitialBidder(InterstitialMediator theInsterstitial)
    {
        interstitial = theInsterstitial;
    }

    @Override
    public void reset() {

    }

    @Override
    public void bindSlot(AdsSlotInterstitial theSlot)
    {
        // The loop does not stop at the first match, so when several Admob integrations are
        // registered the last one is kept.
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
            GSLogger.d("AdmobBidderInterstitial binded to slot");
        }
    }

    @Override
    public void onAuctionLost(InterstitialBidder.BidResultType theReason)
    {

    }

    @Override
    public void requestBid(final InterstitialAuction auction)
    {
        final AdmobInterstitialBidder link = this;

        new GSAsync(new Runnable()
        {
            @Override
            public void run()
            {
                // Poll count is the total wait divided by one step, using integer division; for
                // example, a 5000 ms total with a 100 ms step allows 50 polls.
                int cMaxWait = (AdsSettings.PREPARE_MAX_WAIT_ADMOB / AdsSettings.PREPARE_ONE_WAIT);
                while (!interstitial.isLoaded() && cMaxWait > 0)
                {
                    try
                    {
                        Thread.sleep(AdsSettings.PREPARE_ONE_WAIT);
                    }
                    catch (Exception tex)
                    {

                    }
                    cMaxWait--;
                    // Leaves the loop once the mediator is neither loaded nor loading, so a failed
                    // load does not use up the whole budget. The check runs after the sleep, so at
                    // least one step is always slept.
                    if (!interstitial.isLoading()) break;
                }

                if (!interstitial.isLoaded())
                {
                    // The failure text carries the mediator's last error, so the auction log shows
                    // why the load did not finish.
                    auction.onBidFailed(link, "Interstitial is not created (" + interstitial.getLastError()+")");
                }
                else
                {
                    // The bid is a fixed settings constant, not a price fetched for this request.
                    auction.onBidResult(link, AdsSettings.BID_INTERSTITIAL_ADMOB, 1);
                }
            }
        });
    }

    @Override
    public AdsDisplayerInterstitial getDisplayer(AuctionBid theResult)
    {
        return new AdmobInterstitialDisplayer(integration, theResult.slot, this, interstitial);
    }

    @Override
    public String getName()
    {
        return "ADMOB-I";
    }
}
