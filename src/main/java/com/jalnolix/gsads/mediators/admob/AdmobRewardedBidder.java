/*
 * Rewarded-video bidder that takes its price from an HTTP endpoint and caches that price per day
 * in static fields shared by all instances. requestBid either reuses the cached price, or bids 1
 * in single-item auctions, or fetches an eCPM from the bid URL. In every case it then waits on a
 * background thread until the integration's rewarded ad is ready, reports no fill, or a higher
 * rival bid makes waiting pointless, and then reports the result. Win counts from WinCounter are
 * loaded before each request and sent in the URL. bindSlot must run before requestBid because the
 * integration is used right away.
 */
package com.jalnolix.gsads.mediators.admob;

import com.jalnolix.gsads.GSAdsCallbacks;
import com.jalnolix.gsads.rewarded.AdsDisplayer;
import com.jalnolix.gsads.rewarded.AdsSlot;
import com.jalnolix.gsads.rewarded.Bidder;
import com.jalnolix.gsads.rewarded.WinCounter;
import com.jalnolix.gsads.rewarded.auction.Auction;
import com.jalnolix.gsads.rewarded.auction.AuctionBid;
import com.jalnolix.gsads.state.AdsState;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.utils.GSAsync;
import com.jalnolix.gsservices.utils.GSHTTPHelper;
import com.jalnolix.gsservices.utils.GSHTTPListener;
import com.jalnolix.gsservices.utils.GSLogger;

import java.util.Calendar;

import org.json.JSONObject;

public class AdmobRewardedBidder extends WinCounter {
    /**
     * Shared by all instances; zero means no price has been fetched yet, so the cache is skipped.
     */
    private static int cachedBid = 0;
    /**
     * Day of the month of the last fetch; the starting value of -1 never matches a real day.
     */
    private static int cachedDay = -1;
    private AdmobIntegration integration;
    private String slotId;
    private String bidId;

    public AdmobRewardedBidder(String theSlotID)
    {
        super("ADMOB");
        slotId = theSlotID;
        integration = null;
        bidId = "";
    }

    @Override
    public String getBidId()
    {
        return bidId;
    }

    @Override
    public int currentDay()
    {
        // Only the day of the month, 1 to 31, is returned, and it is compared with cachedDay.
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }

    @Override
    public String toString()
    {
        return getName();
    }

    @Override
    public void reset()
    {

    }

    @Override
    public void bindSlot(AdsSlot theSlot)
    {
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
            GSLogger.d("AdmobBidder binded to slot");
        }
    }

    @Override
    public void onBidLost(Bidder.BidFailureReason theReason)
    {

    }

    @Override
    public void requestBid(final Auction auction)
    {
        // Cleared per request, so a cached answer or a response without an id reports none.
        bidId = "";
        // Reads the saved win count through the integration's activity before it is added to the
        // URL.
        loadWins(integration.getActivity());
        final String country = auction.getUser().GetUserCountry();
        GSLogger.d("Requesting Admob for "+country);
        final Bidder bidder = this;

        final int today = currentDay();

        // Reuse today's cached bid unless wins or server callbacks require a fresh request
        if ((cachedBid != 0 && today == cachedDay && !AdsSettings.USE_WINS && !AdsSettings.USE_SERVER_CALLBACK) || auction.isSingleItem())
        {
            // A single-item auction bids 1 without touching today's cached price.
            final int cBid = auction.isSingleItem() ? 1 : cachedBid;
            // Whether the auction is single-item is checked again here only to log the fast path.
            if (auction.isSingleItem())
            {
                GSLogger.d("Running fast rewarded auction");
            }
            GSLogger.d("Return cached value: "+cBid+" for date "+today);
            new GSAsync(new Runnable()
            {
                @Override
                public void run()
                {
                    // Budget in polls: the prepare wait plus the auction timeout, converted from
                    // seconds to milliseconds, divided by one step. For example, (3000 + 2 × 1000)
                    // / 100 gives 50 polls.
                    int cMaxWait = ((AdsSettings.PREPARE_MAX_WAIT_ADMOB + auction.getAuctionTimeout() * 1000) / AdsSettings.PREPARE_ONE_WAIT);
                    while (!integration.isRewardedReady() && cMaxWait > 0)
                    {
                        try
                        {
                            Thread.sleep(AdsSettings.PREPARE_ONE_WAIT);
                        }
                        catch (Exception tex)
                        {
                        }
                        cMaxWait--;
                        // Leaves the loop early on no fill, or when a rival bid already beats
                        // ours.
                        if (integration.getState() == AdsState.NO_FILL || shouldSkipWait(auction, cBid)) break;
                    }
                    if (integration.isRewardedReady())
                    {
                        auction.onBidResult(bidder, cBid, "");
                    } else {
                        auction.onBidFailed(bidder, "Has bid but video not prepared / "+ integration.getState());
                    }
                }
            });
            return;
        }

        // The query values are joined onto the base URL as they are.
        String url = AdsSettings.ADMOB_BID_URL + "app="+ slotId+"&country="+country+"&user_id="+auction.getUser().GetUserID()+"&wins="+getWins();
        GSLogger.d("ADMOB URL: "+url);
        new GSHTTPHelper(url).MakeRequest(true, new GSHTTPListener()
        {
            @Override
            public void OnError(String theReason)
            {
                auction.onBidFailed(bidder, theReason);
            }

            @Override
            public void OnSuccess(String theResult)
            {
                try
                {
                    JSONObject cResult = new JSONObject(theResult);
                    // The eCPM is scaled by 100 and truncated, so 1.234 becomes 123.
                    final int cOutbid = (int)(cResult.getDouble("ecpm")*100);
                    int cMaxWait = ((AdsSettings.PREPARE_MAX_WAIT_ADMOB + auction.getAuctionTimeout() * 1000) / AdsSettings.PREPARE_ONE_WAIT);

                    // bidId is only set when the response has an id; otherwise it stays empty from
                    // the start of this request.
                    if (cResult.has("id")) bidId = cResult.getString("id");
                    // The cache is updated before the wait, so the next request the same day
                    // reuses this price even if the video never becomes ready.
                    cachedBid = cOutbid;
                    cachedDay = currentDay();

                    while (!integration.isRewardedReady() && cMaxWait > 0)
                    {
                        try
                        {
                            Thread.sleep(AdsSettings.PREPARE_ONE_WAIT);
                        }
                        catch (Exception ex)
                        {
                        }
                        cMaxWait--;
                        if (integration.getState() == AdsState.NO_FILL || shouldSkipWait(auction, cOutbid)) break;
                    }

                    if (integration.isRewardedReady())
                    {
                        auction.onBidResult(bidder, cOutbid, "");
                    } else {
                        auction.onBidFailed(bidder, "Has bid but video not prepared / "+integration.getState());
                    }
                }
                catch (Exception ex)
                {
                    // A parse failure or a missing "ecpm" throws before the cache is touched and
                    // is reported as a bid failure with the exception message.
                    auction.onBidFailed(bidder, ex.getMessage());
                }
            }
        });
    }

    /**
     * Returns true only when network waiting is turned off and the auction's highest bid is
     * strictly above ours. For example, 150 against our 120 skips the wait, while a tie keeps
     * waiting.
     */
    public boolean shouldSkipWait(Auction theAuction, int cOutbid)
    {
        if (AdsSettings.ADS_NETWORK_WAIT)
        {
            return false;
        }
        int cPrice = theAuction.getHighestBid();
        if (cPrice > cOutbid)
        {
            GSLogger.d("Skipping Admob wait: "+cPrice+" > "+cOutbid);
            return true;
        }
        return false;
    }

    @Override
    public AdsDisplayer createDisplayer(AuctionBid theResult)
    {
        return new AdmobRewardedDisplayer(integration, theResult.slot, this);
    }

    @Override
    public String getName()
    {
        return "ADMOB";
    }
}
