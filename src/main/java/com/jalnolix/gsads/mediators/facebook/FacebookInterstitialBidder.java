/*
 * Joins interstitial auctions for Facebook without contacting any server. bindSlot finds the
 * Facebook mediator among the slot's integrations. requestBid answers on a GSAsync task, bidding
 * AdsSettings.BID_INTERSTITIAL_FB or failing when no mediator was found, and a win yields an
 * InterstitialDisplayer that shares the mediator. Its only state is the mediator, so reset and
 * onAuctionLost have nothing to clear.
 */
package com.jalnolix.gsads.mediators.facebook;

import com.jalnolix.gsads.GSAdsCallbacks;
import com.jalnolix.gsads.interstitial.AdsDisplayerInterstitial;
import com.jalnolix.gsads.interstitial.AdsSlotInterstitial;
import com.jalnolix.gsads.interstitial.InterstitialBidder;
import com.jalnolix.gsads.interstitial.auctions.AuctionBid;
import com.jalnolix.gsads.interstitial.auctions.InterstitialAuction;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.utils.GSAsync;
import com.jalnolix.gsservices.utils.GSLogger;

/**
 * Interstitial bidder for Facebook. The ad is loaded only after winning (RequestInterstitial), so
 * it bids the fixed price from settings at once.
 */
public class FacebookInterstitialBidder implements InterstitialBidder {
    /**
     * Null until bindSlot finds a FacebookMediator, and stays null if none is registered.
     */
    private FacebookMediator mediator;

    @Override
    public void reset() {

    }

    @Override
    public void bindSlot(AdsSlotInterstitial theSlot) {
        // If several Facebook mediators are registered, the last one found is kept.
        for (GSAdsCallbacks cIntegration : theSlot.GetAds().GetIntegrations()) {
            if (cIntegration instanceof FacebookMediator) {
                mediator = (FacebookMediator) cIntegration;
            }
        }
        if (mediator == null) {
            GSLogger.w("Can't bind facebook interstitial bidder to slot - no integration registered");
        } else {
            GSLogger.d("FacebookInterstitialBidder binded to slot");
        }
    }

    @Override
    public void onAuctionLost(InterstitialBidder.BidResultType theReason) {

    }

    @Override
    public void requestBid(final InterstitialAuction auction) {
        final FacebookInterstitialBidder link = this;
        // Answered off the caller's thread, as the other bidders do.
        new GSAsync(new Runnable() {
            @Override
            public void run() {
                // A slot with no Facebook integration gets a failed bid on every request.
                if (mediator == null) {
                    auction.onBidFailed(link, "No facebook integration");
                } else {
                    auction.onBidResult(link, AdsSettings.BID_INTERSTITIAL_FB, 1);
                }
            }
        });
    }

    @Override
    public AdsDisplayerInterstitial getDisplayer(AuctionBid theResult) {
        // The displayer is built with the winning bid's slot and this bidder.
        return new InterstitialDisplayer(mediator, theResult.slot, this);
    }

    @Override
    public String getName() {
        return "FB-I";
    }
}
