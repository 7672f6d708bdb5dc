// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): a banner view. loadAd gives an
// ad for any ad unit id unless the id is empty (callbacks on the main looper). A click on the view
// opens the ad and returns (clicked, opened, closed).
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View {
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
        setOnClickListener(v -> {
            AdListener listener = adListener;
            if (listener == null) return;
            listener.onAdClicked();
            listener.onAdOpened();
            listener.onAdClosed();
        });
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        if (adSize == null || adUnitId == null) {
            throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
        }
        final int code = adUnitId.isEmpty() ? AdRequest.ERROR_CODE_INVALID_REQUEST : -1;
        new Handler(Looper.getMainLooper()).post(() -> {
            AdListener listener = adListener;
            if (listener == null) return;
            if (code >= 0) {
                listener.onAdFailedToLoad(new LoadAdError(code, "Banner failed to load for '" + adUnitId + "'"));
            } else {
                listener.onAdLoaded();
            }
        });
    }

    public void destroy() {
        adListener = null;
    }
}
