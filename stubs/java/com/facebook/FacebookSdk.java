// Stand-in for the Facebook core SDK (com.facebook): keeps the advertiser-id collection flag that the
// consent calls set.
package com.facebook;

public final class FacebookSdk {
    private static volatile boolean advertiserIDCollectionEnabled = true;

    private FacebookSdk() {
    }

    public static void setAdvertiserIDCollectionEnabled(boolean enabled) {
        advertiserIDCollectionEnabled = enabled;
    }

    public static boolean getAdvertiserIDCollectionEnabled() {
        return advertiserIDCollectionEnabled;
    }
}
