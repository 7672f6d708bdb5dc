package com.jalnolix.gsservices.utils;

public class AdsReason {
    /** Milliseconds after which an auction stops waiting for bids. */
    public static final int GS_AUCTION_TIMEOUT = 5000;
}
