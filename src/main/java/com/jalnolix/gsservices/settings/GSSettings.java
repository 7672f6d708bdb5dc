package com.jalnolix.gsservices.settings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * The settings JSON last received from the server. Getters return the default (or null) for an
 * absent key or a value of another type.
 */
public class GSSettings {
    /** Mirror every sender's events to the debug mirror sender. */
    public static boolean mDebugMirrorEvents = false;
    /** Minimum age in seconds of cached Remote Config values before a fetch asks the service again. */
    public static long REMOTE_CONFIG_CACHE = 3600;
    /** Play the test in-house video instead of the served one, with no caching or show caps. */
    public static boolean TEST_VIDEOS = false;
    /** Base of the test video files: ".mp4" is the video, ".zip" the end card. Moved by GSServices.SetServer. */
    public static String TEST_VIDEOS_URL = "media/test";

    private JSONObject mSettings = new JSONObject();

    /**
     * Merges the keys of a (full or incremental) settings response into the stored settings, so a
     * partial response keeps the keys it does not carry.
     */
    public synchronized void OnSettingsUpdated(JSONObject theSettings) throws JSONException {
        JSONObject merged = new JSONObject(mSettings.toString());

        for (Iterator<String> keys = theSettings.keys(); keys.hasNext(); ) {
            String key = keys.next();
            merged.put(key, theSettings.get(key));
        }

        mSettings = merged;
    }

    public synchronized JSONObject GetSettingJSON() {
        return mSettings;
    }

    public synchronized JSONObject GetSettingJSON(String theKey) {
        return mSettings.optJSONObject(theKey);
    }

    public synchronized JSONArray GetSettingJSONArray(String theKey) {
        return mSettings.optJSONArray(theKey);
    }

    public synchronized int GetSettingInt(String theKey, int theDefault) {
        return mSettings.optInt(theKey, theDefault);
    }

    public synchronized String GetSettingString(String theKey, String theDefault) {
        return mSettings.optString(theKey, theDefault);
    }
}
