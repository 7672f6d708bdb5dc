// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads.rewarded): a rewarded ad. load
// gives an ad for any ad unit id unless the id is empty; show plays it once (showed, reward,
// dismissed; a test may make the user close it before the reward). The last load request is kept
// so a test can see its extras. Callbacks run on the main looper.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;

public class RewardedAd {
    /** The request of the last load. */
    public static volatile AdRequest lastRequest;

    private static boolean skipNextReward;

    private FullScreenContentCallback fullScreenContentCallback;
    private boolean shown;

    /** Test knob: the user closes the next shown ad before earning the reward. */
    public static synchronized void skipNextReward() {
        skipNextReward = true;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        final int code;
        synchronized (RewardedAd.class) {
            lastRequest = request;
            code = adUnitId == null || adUnitId.isEmpty() ? AdRequest.ERROR_CODE_INVALID_REQUEST : -1;
        }
        post(() -> {
            if (code >= 0) {
                callback.onAdFailedToLoad(new LoadAdError(code, "Rewarded ad failed to load for '" + adUnitId + "'"));
            } else {
                callback.onAdLoaded(new RewardedAd());
            }
        });
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    public ResponseInfo getResponseInfo() {
        return new ResponseInfo(AdMobAdapter.class.getName());
    }

    public void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
        final boolean again = shown;
        final boolean skip;
        synchronized (RewardedAd.class) {
            skip = !again && skipNextReward;
            if (!again) skipNextReward = false;
        }
        shown = true;
        final FullScreenContentCallback callback = fullScreenContentCallback;
        post(() -> {
            if (again) {
                if (callback != null) callback.onAdFailedToShowFullScreenContent(new AdError(1, "The ad has already been shown"));
                return;
            }
            if (callback != null) callback.onAdShowedFullScreenContent();
            if (!skip) {
                rewardListener.onUserEarnedReward(new RewardItem() {
                    @Override
                    public int getAmount() {
                        return 1;
                    }

                    @Override
                    public String getType() {
                        return "reward";
                    }
                });
            }
            if (callback != null) callback.onAdDismissedFullScreenContent();
        });
    }
}
