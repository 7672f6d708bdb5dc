package com.jalnolix.gsads.mediators.gs;

/**
 * Result of InhouseBidder.requestBid: the picked bid, or the reason there is none. It may be
 * called on the caller's thread, when the cached bid is reused.
 */
public interface BidCallback {
    void onBid(int theCents, String theReqID, String theImpressionID, String thePromoID);
    void onBidFailed(String theReason);
}
