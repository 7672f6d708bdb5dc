// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads.nativead): native ad options
// (the defaults).
package com.google.android.gms.ads.nativead;

public final class NativeAdOptions {
    private NativeAdOptions() {
    }

    public static final class Builder {
        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}
