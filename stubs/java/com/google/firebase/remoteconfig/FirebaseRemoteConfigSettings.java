// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig): client settings.
package com.google.firebase.remoteconfig;

/**
 * Keeps no fetch interval, unlike Firebase's settings.
 */
public final class FirebaseRemoteConfigSettings {
    public static final class Builder {
        public Builder setMinimumFetchIntervalInSeconds(long seconds) {
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
