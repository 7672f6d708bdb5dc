/*
 * Gives the ad tests shared access to the running GSAds service and its integrations. It also
 * provides recording listeners that put every call into a list, and a stats sender that turns
 * video start and finish reports into text lines. Tests call ads() and integration() after the
 * harness has started the services, because both search what GSServices holds at that moment.
 */
package com.jalnolix.gsads.interstitial;

import com.garsanex.android.xgen.StartHarness;
import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsads.GSAdsCallbacks;
import com.jalnolix.gsservices.GSService;
import com.jalnolix.gsservices.GSServices;
import com.jalnolix.gsservices.stats.AdsEvent;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Helpers of the interstitial, native and banner tests. */
public final class AdsTestKit {
    private AdsTestKit() {
    }

    /**
     * Scans the registered services and returns the first that is a GSAds; an AssertionError fails
     * the test when none is registered.
     */
    public static GSAds ads() {
        for (GSService s : GSServices.GetInstance().GetServices())
            if (s instanceof GSAds) return (GSAds) s;
        throw new AssertionError("no GSAds");
    }

    /**
     * Returns the first GSAds integration that is an instance of type, so a subclass also matches;
     * fails the test if there is none.
     */
    public static <T> T integration(Class<T> type) {
        for (GSAdsCallbacks c : ads().GetIntegrations())
            if (type.isInstance(c)) return type.cast(c);
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** A listener of the given type that logs each call as "Name firstArgument". */
    @SuppressWarnings("unchecked")
    public static <T> T rec(Class<T> type, List<Object> log) {
        // Builds a dynamic proxy that implements only type; every interface method lands in the
        // handler below, which returns null.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            // Object methods are answered here and never logged: equals by identity, hashCode by
            // identity hash, and toString by the interface's simple name.
            if (m.getDeclaringClass() == Object.class)
                return m.getName().equals("equals") ? p == a[0] : m.getName().equals("hashCode") ? System.identityHashCode(p) : type.getSimpleName();
            // A no-argument call logs just the method name, and a String first argument gives e.g.
            // "OnRequestFailed There's no winner in auction". Any other first argument, such as a
            // displayer, is logged as the object itself, so a test can cast log.get(0) back.
            log.add(a == null ? m.getName() : a[0] instanceof String ? m.getName() + " " + a[0] : a[0]);
            return null;
        });
    }

    /** Records video start/finish stats as text lines and the events sent. */
    public static class StatsLog extends StartHarness.RecordingSender {
        /**
         * Copy-on-write, so an assertion can iterate or compare the list while a sender call adds
         * a line.
         */
        public final List<String> lines = new CopyOnWriteArrayList<>();

        public StatsLog() {
            super("ads_test");
            // The filter is created before the sender is added to the stats; because of this
            // registration an instance receives reports even when the test keeps no reference to
            // it.
            CreateFilter(GSServices.GetInstance(), "ads_test");
            GSServices.GetInstance().GetStats().AddSender(this);
        }

        @Override public void OnVideoStarted(String u, int c, String gameSlot, String slot, String bidder, String adId, String fid, String placement) {
            lines.add("started " + gameSlot + "," + slot + "," + bidder + "," + adId + "," + placement);
        }

        @Override public void OnVideoFinished(String u, int c, String gameSlot, String slot, String bidder, boolean success, boolean clicked, String adId, String fid, String impId, String net) {
            lines.add("finished " + gameSlot + "," + slot + "," + bidder + "," + success + "," + clicked);
        }

        /** The events of that name, each as "attr=value,...". */
        public List<String> events(String name) {
            List<String> out = new CopyOnWriteArrayList<>();
            for (AdsEvent e : events) {
                if (!e.mEventName.equals(name)) continue;
                // Joins a matching event's attributes in their order, e.g. result=win and level=6
                // give "result=win,level=6"; an event with no attributes adds an empty string.
                StringBuilder b = new StringBuilder();
                for (AdsEvent.Attribute a : e.mAttributes) b.append(b.length() == 0 ? "" : ",").append(a.mName).append('=').append(a.mValue);
                out.add(b.toString());
            }
            return out;
        }
    }
}
