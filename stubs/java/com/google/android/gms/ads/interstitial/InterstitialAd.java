// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads.interstitial): an interstitial
// ad. load gives an ad for any ad unit id unless the id is empty or a test asked the next load to
// fail; show plays it once (showed, then dismissed when the user closes it). Callbacks run on the
// main looper.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public class InterstitialAd {
    private static int failNextLoadCode = -1;

    private final String adUnitId;
    private FullScreenContentCallback fullScreenContentCallback;
    private boolean shown;

    private InterstitialAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** Test knob: the next load fails with this code (AdRequest.ERROR_CODE_*). */
    public static synchronized void failNextLoad(int code) {
        failNextLoadCode = code;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        final int code;
        synchronized (InterstitialAd.class) {
            code = adUnitId == null || adUnitId.isEmpty() ? AdRequest.ERROR_CODE_INVALID_REQUEST : failNextLoadCode;
            failNextLoadCode = -1;
        }
        post(() -> {
            if (code >= 0) {
                callback.onAdFailedToLoad(new LoadAdError(code, "Interstitial failed to load for '" + adUnitId + "'"));
            } else {
                callback.onAdLoaded(new InterstitialAd(adUnitId));
            }
        });
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    public void show(Activity activity) {
        final boolean again = shown;
        shown = true;
        final FullScreenContentCallback callback = fullScreenContentCallback;
        post(() -> {
            if (callback == null) return;
            if (again) {
                callback.onAdFailedToShowFullScreenContent(new AdError(1, "The ad has already been shown"));
                return;
            }
            callback.onAdShowedFullScreenContent();
            callback.onAdDismissedFullScreenContent();
        });
    }
}
