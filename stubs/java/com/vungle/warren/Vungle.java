// Stand-in for the Vungle SDK (com.vungle.warren): Vungle, the static entry point. init always
// succeeds; there is no dashboard, so every non-empty placement id is valid. A load makes the
// placement playable; a play runs start, viewed, rewarded and end, and uses the ad up. Callbacks run
// on the main looper.
package com.vungle.warren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.vungle.warren.error.VungleException;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public final class Vungle {
    private static final Set<String> loaded = new HashSet<>();

    private Vungle() {
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static void init(String appId, Context context, InitCallback callback) {
        post(callback::onSuccess);
    }

    /** Every non-empty placement id; the collection cannot be listed. */
    public static Collection<String> getValidPlacements() {
        return new AbstractCollection<String>() {
            @Override
            public boolean contains(Object id) {
                return id instanceof String && !((String) id).isEmpty();
            }

            @Override
            public Iterator<String> iterator() {
                return Collections.emptyIterator();
            }

            @Override
            public int size() {
                return 0;
            }
        };
    }

    public static void loadAd(String placementId, LoadAdCallback callback) {
        synchronized (Vungle.class) {
            loaded.add(placementId);
        }
        post(() -> callback.onAdLoad(placementId));
    }

    public static synchronized boolean canPlayAd(String placementId) {
        return loaded.contains(placementId);
    }

    public static void playAd(String placementId, AdConfig config, PlayAdCallback callback) {
        final boolean ready;
        synchronized (Vungle.class) {
            ready = loaded.remove(placementId);
        }
        post(() -> {
            if (!ready) {
                callback.onError(placementId, new VungleException(VungleException.AD_UNABLE_TO_PLAY));
                return;
            }
            callback.onAdStart(placementId);
            callback.onAdViewed(placementId);
            callback.onAdRewarded(placementId);
            callback.onAdEnd(placementId, true, false);
            callback.onAdEnd(placementId);
        });
    }
}
