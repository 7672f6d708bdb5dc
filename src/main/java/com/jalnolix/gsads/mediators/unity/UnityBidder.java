package com.jalnolix.gsads.mediators.unity;

import com.jalnolix.gsads.GSAdsCallbacks;
import com.jalnolix.gsads.mediators.FloorPlacement;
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

/**
 * Bids for Unity rewarded video. The server eCPM is cached per day in static fields, so all bidder
 * instances share one cached value.
 */
public class UnityBidder extends WinCounter {
    
    /** slot id, sent as the app parameter of the bid request */
    private String slotId;

    /** link to current integration. if null - it was not bound yet */
    private UnityIntegration integration; 
    
    /** current bid ID from the bid server, if has one */
    private String bidId; 
    
    /** currently cached bid value */
    private static int cachedValue = 0; 
    
    /** day of month of the cached bid value */
    private static int cachedDate = -1;

	public UnityBidder(String theSlotID)
    {
        super("UNITY");

        slotId = theSlotID;
        integration = null; // set in bindSlot
        
        bidId = "";
    }

    @Override
    public String getBidId() {
    	
		return bidId;
	}

	/**
	 * Calendar.DATE is the day of the month, so cache dates range from 1 to 31.
	 */
	@Override
    public int currentDay() {
        Calendar cal = Calendar.getInstance();
        return cal.get(Calendar.DATE);
    }

    public String toString() {
        return getName();
    }

    /**
     * If several Unity integrations are registered, the last one wins. requestBid calls the
     * integration directly, so binding must succeed first.
     */
    public void bindSlot(AdsSlot theSlot) {
        // here we bind network to slot 

        // iterate over integrations in ads instance and try to obtain unity integration
        for (GSAdsCallbacks cIntegration : theSlot.GetAds().GetIntegrations()) {
            if (cIntegration instanceof UnityIntegration) {
                integration = (UnityIntegration) cIntegration;
            }
        }

        if (integration == null) {
            GSLogger.w("Can't bind unity bidder to slot - no integration registered");
        }
        else {
            GSLogger.d("UnityAdsBidder binded to slot");
        }
    }

    public void requestBid(final Auction auction) {
        // Cleared per request, so a cached answer or a response without an id reports none.
        bidId = "";
        // Wins are loaded before the URL is built so the wins parameter carries the stored count.
        this.loadWins(integration.getActivity()); 
        
        final UnityBidder bidder = this;
        String country = auction.getUser().GetUserCountry();
        GSLogger.d("Requesting UnityAds for " + country);

        // check cache hitting 
        final int curday = currentDay();
        // A fresh bid is requested when there is no cached value, when the day changed, or when
        // either setting forces it. A cached bid of 0 counts as no cache.
        if (cachedValue == 0 || curday != cachedDate || AdsSettings.USE_WINS || AdsSettings.USE_SERVER_CALLBACK) {
            // cache miss: request a fresh bid
            String url = AdsSettings.UNITY_BID_URL + "app=" + slotId + "&country=" + country + "&user_id=" + auction.getUser().GetUserID()+"&wins="+this.getWins();
            GSLogger.d("Unity URL: " + url);
            GSHTTPHelper helper = new GSHTTPHelper(url);
            helper.MakeRequest(true, new GSHTTPListener() {

                @Override
                public void OnError(String theReason) {
                    auction.onBidFailed(bidder, theReason);
                }

                @Override
                public void OnSuccess(String theResult) {
                    try {
                        JSONObject response = new JSONObject(theResult);
                        double bid = response.getDouble("ecpm");

                        // eCPM is stored in hundredths and truncated. For example, 1.579 becomes
                        // 157.
                        final int intBid = (int) (bid * 100);
                        // Number of polling rounds. For example, (5000 ms + 10 s × 1000) / 500 ms
                        // gives 30 rounds.
                        int cMaxWait = (AdsSettings.PREPARE_MAX_WAIT_UNITY + auction.getAuctionTimeout() * 1000)
                                / AdsSettings.PREPARE_ONE_WAIT;

                        if (response.has("id")) {
                            bidId = response.getString("id");
                        }

                        // also setting caching value
                        cachedValue = intBid;
                        cachedDate = currentDay();

                        // now waiting for the video to be prepared
                        while (!integration.isAdReady() && cMaxWait > 0) {
                            try {
                                Thread.sleep(AdsSettings.PREPARE_ONE_WAIT);
                            }
                            catch (Exception ex) {
                            }

                            if (integration.getStatus() == AdsState.NO_FILL) {
                                break;
                            }

                            if (canSkipWait(auction, cachedValue)) {
                                break;
                            }

                            --cMaxWait;
                        }

                        // Checked again because the loop may have left through a break without a
                        // ready ad.
                        if (integration.isAdReady()) {
                            int bidVal = intBid;
                            // bid at least the floor of the best ready placement
                            FloorPlacement pl = integration.getBestPlacement();
                            // The bid is raised to the best ready floor. For example, a bid of 120
                            // with a best floor of 200 sends 200.
                            if (pl.floor > bidVal) {
                                bidVal = pl.floor;
                            }
                            auction.onBidResult(bidder, bidVal, "");
                        } else {
                            auction.onBidFailed(bidder, "Has bid but video not prepared / " + integration.getStatus());
                        }
                    } catch (Exception ex) {
                        // A response that is not JSON or lacks "ecpm" ends up here as a failed
                        // bid.
                        auction.onBidFailed(bidder, ex.getMessage());
                    }
                }

            });

        } else {
            // get the value from cache 
            GSLogger.d("Return cached value: " + cachedValue + " for date " + curday);

            // Same wait as the fresh path, run through GSAsync with the cached value instead of an
            // HTTP reply.
            new GSAsync(new Runnable() {

                @Override
                public void run() {
                    int cMaxWait = (AdsSettings.PREPARE_MAX_WAIT_UNITY + auction.getAuctionTimeout() * 1000)
                            / AdsSettings.PREPARE_ONE_WAIT;

                    while (!integration.isAdReady() && cMaxWait > 0) {
                        // wait 
                        try {
                            Thread.sleep(AdsSettings.PREPARE_ONE_WAIT);
                        }
                        catch (Exception ex) {
                        }

                        if (integration.getStatus() == AdsState.NO_FILL) {
                            break;
                        }

                        if (canSkipWait(auction, cachedValue)) {
                            break;
                        }

                        --cMaxWait;
                    }

                    int bidVal = cachedValue;
                    if (integration.isAdReady()) {
                        // bid at least the floor of the best ready placement
                        FloorPlacement pl = integration.getBestPlacement();
                        if (pl.floor > bidVal) {
                            bidVal = pl.floor;
                        }
                        auction.onBidResult(bidder, bidVal, "");
                    } else {
                        auction.onBidFailed(bidder, "Has bid but video not prepared / " + integration.getStatus());
                    }

                }

            });

        }
    }

    /**
     * waiting for the video can be skipped when the auction already holds a bid
     * higher than both our bid and the highest unity placement floor
     */
    public boolean canSkipWait(Auction theAuction, int theBid) 
    {
    	// With ADS_NETWORK_WAIT set, the full wait always runs.
    	if (AdsSettings.ADS_NETWORK_WAIT) return false;
    	
        int currentBid = theAuction.getHighestBid();
        int unityMaxPlacement = integration.getMaxPrice();

        // Skips only when the auction's top bid beats both every Unity floor and our bid. For
        // example, top 300, max floor 250 and bid 200 skips the wait.
        if (currentBid > unityMaxPlacement) {
            if (currentBid > theBid) {
                GSLogger.d("Skipping Unity wait: " + currentBid + " > " + theBid + " / " + unityMaxPlacement);
                return true;
            }
        }

        return false;
    }

    public AdsDisplayer createDisplayer(AuctionBid theResult) {
        return new UnityDisplayer(integration, theResult.slot, this);
    }

    public void dispose() {
        // do nothing - all other logic is performed in integration 
    }

    public void onBidLost(Bidder.BidFailureReason theReason) {

    }

    @Override
    public String getName() {
        return "UNITY";
    }

}
