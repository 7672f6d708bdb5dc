// Stand-in for the Facebook Audience Network SDK (com.facebook.ads): what the interstitial, rewarded and native ads share.
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

abstract class StandInAd<L extends AdListener> implements Ad {
    /** The ad classes whose next load a test asked to fail. */
    private static final Set<Class<?>> failNextLoad = new HashSet<>();

    final String placementId;
    L listener;
    volatile boolean loaded;

    StandInAd(String placementId) {
        this.placementId = placementId;
    }

    static void failNextLoad(Class<?> kind) {
        synchronized (failNextLoad) {
            failNextLoad.add(kind);
        }
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** Loads for the listener: no fill when the placement id is empty or the test knob is set. */
    void load(L adListener) {
        listener = adListener;
        final boolean fail;
        synchronized (failNextLoad) {
            boolean asked = failNextLoad.remove(getClass());
            fail = placementId == null || placementId.isEmpty() || asked;
        }
        final L l = listener;
        post(() -> {
            if (fail) {
                if (l != null) l.onError(this, new AdError(AdError.NO_FILL_ERROR_CODE, "No fill for placement '" + placementId + "'"));
                return;
            }
            loaded = true;
            if (l != null) l.onAdLoaded(this);
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    /** Shows the loaded ad once: the listener gets the events on the main looper. */
    boolean play(Consumer<L> events) {
        if (!loaded) return false;
        loaded = false;
        final L l = listener;
        post(() -> {
            if (l != null) events.accept(l);
        });
        return true;
    }
}
