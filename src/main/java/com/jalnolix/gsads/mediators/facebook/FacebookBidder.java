/*
 * Takes part in rewarded-video auctions by asking the Facebook bid URL from settings for an eCPM.
 * bindSlot finds the Facebook mediator among the slot's integrations and must run before
 * requestBid, which reads it. requestBid then loads the stored win count and builds a query from
 * the slot id, the user's country and id, the win count and the URL-encoded bidder token. It
 * reports onBidResult or onBidFailed from the HTTP callback. The id of the last response is kept
 * for getBidId, and a winning bid yields a FacebookDisplayer that shares this bidder and mediator.
 */
package com.jalnolix.gsads.mediators.facebook;

import com.jalnolix.gsads.GSAdsCallbacks;
import com.jalnolix.gsads.rewarded.AdsDisplayer;
import com.jalnolix.gsads.rewarded.AdsSlot;
import com.jalnolix.gsads.rewarded.Bidder;
import com.jalnolix.gsads.rewarded.WinCounter;
import com.jalnolix.gsads.rewarded.auction.Auction;
import com.jalnolix.gsads.rewarded.auction.AuctionBid;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.utils.GSAsync;
import com.jalnolix.gsservices.utils.GSHTTPHelper;
import com.jalnolix.gsservices.utils.GSHTTPListener;
import com.jalnolix.gsservices.utils.GSLogger;

import java.net.URLEncoder;
import java.util.Calendar;

import org.json.JSONObject;

/**
 * Rewarded-video bidder for Facebook. It bids through the bid server with the mediator's bidder
 * token, and fails while the mediator has none yet. The ad is loaded by the displayer after
 * winning.
 */
public class FacebookBidder extends WinCounter {
    /**
     * Sent to the bid server as the app parameter of the query.
     */
    private String slotId;
    private FacebookMediator mediator;
    private String bidId;

    public FacebookBidder(String theSlotID) {
        super("FB");
        slotId = theSlotID;
        mediator = null;
        bidId = "";
    }

    @Override
    public String getBidId() {
        return bidId;
    }

    @Override
    public int currentDay() {
        // Day of the month, 1 to 31, taken from the default calendar and time zone.
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public void bindSlot(AdsSlot theSlot) {
        // If several Facebook mediators are registered, the last one in iteration order is kept.
        for (GSAdsCallbacks cIntegration : theSlot.GetAds().GetIntegrations()) {
            if (cIntegration instanceof FacebookMediator) {
                mediator = (FacebookMediator) cIntegration;
            }
        }
        if (mediator == null) {
            GSLogger.w("Can't bind facebook bidder to slot - no integration registered");
        } else {
            GSLogger.d("FacebookBidder binded to slot");
        }
    }

    @Override
    public void requestBid(final Auction auction) {
        // Cleared per request, so a cached answer or a response without an id reports none.
        bidId = "";
        // Refreshes the win count from the mediator's activity before getWins is read into the
        // query.
        loadWins(mediator.getActivity());
        // Inside the anonymous classes this would name the runnable or listener, so the bidder is
        // captured here for the auction calls.
        final Bidder bidder = this;
        final String token = mediator.getBidderToken();
        if (token == null || token.isEmpty()) {
            // Answered off the caller's thread, as a bid reply would be.
            new GSAsync(new Runnable() {
                @Override
                public void run() {
                    auction.onBidFailed(bidder, "No bidder token yet");
                }
            });
            return;
        }
        String country = auction.getUser().GetUserCountry();
        String url;
        try {
            // Example: slot 123, country US, user u1, 2 wins and token a+b append
            // app=123&country=US&user_id=u1&wins=2&token=a%2Bb to the settings URL; only the token
            // is encoded.
            url = AdsSettings.FACEBOOK_BID_URL + "app=" + slotId + "&country=" + country + "&user_id=" + auction.getUser().GetUserID() + "&wins=" + getWins() + "&token=" + URLEncoder.encode(token, "UTF-8");
        } catch (Exception ex) {
            // The checked exception from URLEncoder is turned into a failed bid instead of
            // escaping requestBid.
            auction.onBidFailed(bidder, ex.getMessage());
            return;
        }
        GSLogger.d("FB URL: " + url);
        new GSHTTPHelper(url).MakeRequest(true, new GSHTTPListener() {
            @Override
            public void OnError(String theReason) {
                auction.onBidFailed(bidder, theReason);
            }

            @Override
            public void OnSuccess(String theResult) {
                try {
                    JSONObject cResult = new JSONObject(theResult);
                    // ecpm is kept in hundredths, truncated, as the other bidders do.
                    int cOutbid = (int) (cResult.getDouble("ecpm") * 100);
                    if (cResult.has("id")) bidId = cResult.getString("id");
                    // Example: an ecpm of 1.237 gives a bid of 123; the third argument is passed
                    // empty.
                    auction.onBidResult(bidder, cOutbid, "");
                } catch (Exception ex) {
                    // Unparsable JSON or a missing ecpm field ends here and fails the bid.
                    auction.onBidFailed(bidder, ex.getMessage());
                }
            }
        });
    }

    @Override
    public AdsDisplayer createDisplayer(AuctionBid theResult) {
        // The displayer gets the winning bid's slot and this bidder, whose recordWin it calls when
        // shown.
        return new FacebookDisplayer(mediator, theResult.slot, this);
    }

    @Override
    public String getName() {
        return "FB";
    }
}
