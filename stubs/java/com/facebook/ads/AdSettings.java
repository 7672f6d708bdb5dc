// Stand-in for the Facebook Audience Network SDK (com.facebook.ads): global settings; a test device
// changes nothing here.
package com.facebook.ads;

public final class AdSettings {
    private AdSettings() {
    }

    public static void addTestDevice(String deviceIdHash) {
    }
}
