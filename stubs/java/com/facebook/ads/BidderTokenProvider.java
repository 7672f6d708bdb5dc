// Stand-in for the Facebook Audience Network SDK (com.facebook.ads): the bidder token that a bid
// request carries; one random token per process. A test may make the next call fail.
package com.facebook.ads;

import android.content.Context;

import java.util.UUID;

public final class BidderTokenProvider {
    private static final String token = UUID.randomUUID().toString();
    private static boolean failNext;

    private BidderTokenProvider() {
    }

    /** Test knob: the next getBidderToken throws, as when the SDK cannot make a token. */
    public static synchronized void failNextToken() {
        failNext = true;
    }

    public static String getBidderToken(Context context) {
        synchronized (BidderTokenProvider.class) {
            if (failNext) {
                failNext = false;
                throw new IllegalStateException("No bidder token available");
            }
        }
        return token;
    }
}
