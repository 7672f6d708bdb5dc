/*
 * Joins native auctions for Facebook. After bindSlot finds the Facebook mediator, requestBid runs
 * a GSAsync task that polls isNativeReady up to ten times, 100 ms apart, so the auction hears back
 * after about one second at most. A ready native object gets a bid of AdsSettings.BID_NATIVE_FB
 * and anything else fails the bid. A win yields a NativeDisplayer that shares the mediator, and
 * reset and onAuctionLost have nothing to clear.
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
 * Native bidder for Facebook. It waits for the mediator's native ad object, then bids the fixed
 * price from settings; the ad itself is loaded after winning (RequestInterstitial).
 */
public class FacebookNativeBidder implements InterstitialBidder {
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
            GSLogger.w("Can't bind facebook native bidder to slot - no integration registered");
        } else {
            GSLogger.d("FacebookNativeBidder binded to slot");
        }
    }

    @Override
    public void onAuctionLost(InterstitialBidder.BidResultType theReason) {

    }

    @Override
    public void requestBid(final InterstitialAuction auction) {
        final FacebookNativeBidder link = this;
        new GSAsync(new Runnable() {
            @Override
            public void run() {
                // Same budget as the AdMob native bidder: 10 polls of 100 ms.
                int cMaxWait = 10;
                // The loop stops early once the mediator is ready, and without a mediator it does
                // not wait at all.
                while (mediator != null && !mediator.isNativeReady() && cMaxWait > 0) {
                    try {
                        // An interrupted sleep is ignored and still uses up one of the ten polls.
                        Thread.sleep(100);
                    } catch (Exception tex) {

                    }
                    cMaxWait--;
                }
                // Readiness is checked once more after the last wait. Example: an object ready at
                // 350 ms is seen after four sleeps, at about 400 ms, and bids.
                if (mediator == null || !mediator.isNativeReady()) {
                    auction.onBidFailed(link, "Native is not created");
                } else {
                    auction.onBidResult(link, AdsSettings.BID_NATIVE_FB, 1);
                }
            }
        });
    }

    @Override
    public AdsDisplayerInterstitial getDisplayer(AuctionBid theResult) {
        // The displayer is built with the winning bid's slot and this bidder.
        return new NativeDisplayer(mediator, theResult.slot, this);
    }

    @Override
    public String getName() {
        return "FB-N";
    }
}
