// Stand-in for the Unity Ads SDK (com.unity3d.ads): UnityAds, the static entry point. Initialization
// always succeeds; a load makes the placement ready unless a test asked the next load to fail; a show
// plays a ready placement (start, then complete) and uses it up. Callbacks run on the main looper.
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public final class UnityAds {
    public enum UnityAdsInitializationError { INTERNAL_ERROR }

    public enum UnityAdsLoadError { NO_FILL }

    public enum UnityAdsShowCompletionState { COMPLETED }

    public enum UnityAdsShowError { NOT_READY }

    private static final Set<String> loaded = new HashSet<>();
    private static boolean failNextLoad;

    private UnityAds() {
    }

    /** Test knob: the next load answers no fill. */
    public static synchronized void failNextLoad() {
        failNextLoad = true;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static void initialize(Context context, String gameId, boolean testMode, IUnityAdsInitializationListener listener) {
        post(listener::onInitializationComplete);
    }

    public static void load(String placementId, IUnityAdsLoadListener listener) {
        final boolean fail;
        synchronized (UnityAds.class) {
            fail = failNextLoad;
            failNextLoad = false;
            if (!fail) loaded.add(placementId);
        }
        post(() -> {
            if (fail) {
                listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.NO_FILL, "No fill for " + placementId);
            } else {
                listener.onUnityAdsAdLoaded(placementId);
            }
        });
    }

    public static void show(Activity activity, String placementId, IUnityAdsShowListener listener) {
        final boolean ready;
        synchronized (UnityAds.class) {
            ready = loaded.remove(placementId);
        }
        post(() -> {
            if (!ready) {
                listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_READY, "Placement " + placementId + " is not ready");
                return;
            }
            listener.onUnityAdsShowStart(placementId);
            listener.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.COMPLETED);
        });
    }
}
