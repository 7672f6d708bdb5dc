// Stand-in for the Facebook Audience Network SDK (com.facebook.ads): global settings; keeps the
// test device hashes.
package com.facebook.ads;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class AdSettings {
    private static final Set<String> testDevices = new CopyOnWriteArraySet<>();

    private AdSettings() {
    }

    public static void addTestDevice(String deviceIdHash) {
        if (deviceIdHash != null) testDevices.add(deviceIdHash);
    }
}
