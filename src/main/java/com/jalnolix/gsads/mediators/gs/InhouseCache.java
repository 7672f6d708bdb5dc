/*
 * Holds one in-house ad at a time and tracks its life in state. prepare runs from any state except
 * READY or LOADING: it sets LOADING, asks InhouseBidder for a bid, and marks a URL bid READY at
 * once. Any other bid has its video downloaded through VideoCache and ends as READY or FAILED.
 * Displayers call reset after each show to discard the ad and prepare the next one. The promo and
 * request ids come from the last bid; the id getters fall back to VideoCache's ids when there is
 * no promo id.
 */
package com.jalnolix.gsads.mediators.gs;

import com.jalnolix.gsservices.utils.GSLogger;

import com.jalnolix.gsads.RequestCallback;

public class InhouseCache {

    private String promoId;
    private GSIntegration integration;
    private VideoCache cache;
    private InhouseBidder bidLoader;
    private CacheState state;
    private String requestId;
    private boolean canLoad;

    public InhouseCache(GSIntegration theIntegration) {
        this.integration = theIntegration;
        this.bidLoader = new InhouseBidder(integration);
        this.cache = new VideoCache(integration);
        state = CacheState.INITED;
        canLoad = true;
        // An empty request id keeps isPlayable's prefix checks valid before any bid has arrived.
        requestId = "";
        // canLoad is true here, so a bid request starts as soon as the integration builds the
        // cache.
        prepare();
    }

    public String getFid() {
        return cache.getFinalId();
    }

    public String getFidOrDefault() {
        // A null or empty promo id falls back to VideoCache's request id.
        if (this.promoId == null || this.promoId.isEmpty()) return getDefaultFid();
        return promoId;
    }

    public String getDefaultFid() {
        return cache.getRequestId();
    }

    public String getDefaultAdId() {
        return cache.getVideoId();
    }

    public boolean isReady() {
        return state == CacheState.READY;
    }

    public boolean isPlayable() {
        // A URL bid is READY without any downloaded video, so it is ready but not playable.
        return state == CacheState.READY &&
                !requestId.startsWith("http://") && !requestId.startsWith("https://");
    }

    /**
     * The lock covers the state check and the switch to LOADING, so overlapping calls start only
     * one bid. The callbacks below set state without taking this lock.
     */
    public synchronized void prepare() {
        if (!canLoad) {
            GSLogger.d("CACHE: Not preparing as we can't load");
            return;
        }
        if (state == CacheState.READY || state == CacheState.LOADING) {
            GSLogger.d("CACHE: Not preparing cache due to its state: " + state);
            return;
        }
        GSLogger.d("CACHE: Preparing cache");
        this.state = CacheState.LOADING;
        // The old promo id is dropped, so the id getters use VideoCache's ids until the new bid
        // arrives.
        this.promoId = null;
        bidLoader.requestBid(new BidCallback() {
            @Override
            public void onBid(int theCents,
                          String theReqID,
                          String theImpressionID,
                          String thePromoID) {
                GSLogger.d("CACHE: BidResult: " + theCents + " req id: " + theReqID);
                // Both ids are stored before any download finishes, while state is still LOADING.
                promoId = thePromoID;
                requestId = theReqID;
                // URL bids are shown in a webview, so there is nothing to download
                if (theReqID.startsWith("http://") || theReqID.startsWith("https://"))
                {
                    GSLogger.d("CACHE: OnCacheReadyForWebview");
                    state = CacheState.READY;
                    return;
                }

                // The download uses the GSAds context, not the activity held by the integration.
                cache.requestVideo(integration.getAds().GetContext(),
                        theReqID,
                        new RequestCallback() {
                            @Override
                            public void OnRequestCompleted() {
                                GSLogger.d("CACHE: OnRequestCompleted");
                                state = CacheState.READY;
                            }

                            @Override
                            public void OnRequestFailed(String theReason) {
                                GSLogger.d("CACHE: RequestFailed: " + theReason);
                                // FAILED, like INITED, lets the next prepare call start a fresh
                                // bid.
                                state = CacheState.FAILED;
                            }
                        });
            }

            @Override
            public void onBidFailed(String theReason) {
                GSLogger.d("CACHE: BidFailed: " + theReason);
                state = CacheState.FAILED;
            }
        });
    }

    public void reset() {
        cache.clearCache();
        // state is set to INITED before prepare because prepare skips a READY cache; without this
        // a shown ad would stay in place.
        cache.resetCache();
        state = CacheState.INITED;
        prepare();
    }

    public InhouseBidder getBidLoader() {
        return bidLoader;
    }

    public void setCanLoad(boolean theCanLoad) {
        // Changes only whether later prepare calls run; it does not touch the current state.
        canLoad = theCanLoad;
    }

    public String getAdIdOrDefault() {
        if (this.promoId == null || this.promoId.isEmpty()) return this.getDefaultAdId();
        return promoId;
    }
}
