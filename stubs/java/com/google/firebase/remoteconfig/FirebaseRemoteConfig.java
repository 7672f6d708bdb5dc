// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig): the "service" holds the
// values a test sets with setServerValues (none otherwise); fetch copies them into the fetched set
// and completes on the main looper; activate makes the fetched set the active one that the getters
// read, later on the main looper, and then completes. The minimum fetch interval is not modelled.
package com.google.firebase.remoteconfig;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public final class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();
    private static Map<String, String> serverValues = new HashMap<>();

    private Map<String, String> fetched = new HashMap<>();
    private Map<String, String> active = new HashMap<>();

    /** Test knob: the values the Remote Config service serves from now on. */
    public static synchronized void setServerValues(Map<String, String> values) {
        serverValues = new HashMap<>(values);
    }

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        Task<Void> task = new Task<>();
        task.complete(null, null);
        return task;
    }

    public Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        Task<Void> task = new Task<>();
        synchronized (FirebaseRemoteConfig.class) {
            fetched = new HashMap<>(serverValues);
        }
        task.complete(null, null);
        return task;
    }

    public Task<Boolean> activate() {
        Task<Boolean> task = new Task<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            boolean changed;
            synchronized (this) {
                changed = !active.equals(fetched);
                active = new HashMap<>(fetched);
            }
            task.complete(changed, null);
        });
        return task;
    }

    public synchronized Map<String, FirebaseRemoteConfigValue> getAll() {
        Map<String, FirebaseRemoteConfigValue> all = new HashMap<>();
        for (Map.Entry<String, String> entry : active.entrySet()) {
            String value = entry.getValue();
            all.put(entry.getKey(), () -> value);
        }
        return all;
    }

    public synchronized Set<String> getKeysByPrefix(String prefix) {
        Set<String> keys = new TreeSet<>();
        for (String key : active.keySet()) {
            if (key.startsWith(prefix))
                keys.add(key);
        }
        return keys;
    }

    public synchronized String getString(String key) {
        String value = active.get(key);
        return value == null ? "" : value;
    }
}
