// Stand-in for the MobileAppTracker SDK (com.mobileapptracker): keeps what it was asked to track
// (advertiser, key, and each "install", "update" or "action:<id>") in memory instead of sending it.
package com.mobileapptracker;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MobileAppTracker {
    public final Context context;
    public final String advertiserId;
    public final String key;
    /** What was tracked, oldest first. */
    public final List<String> tracked = new CopyOnWriteArrayList<>();

    public MobileAppTracker(Context context, String advertiserId, String key) {
        this.context = context;
        this.advertiserId = advertiserId;
        this.key = key;
    }

    public void trackInstall() {
        tracked.add("install");
    }

    public void trackUpdate() {
        tracked.add("update");
    }

    public void trackAction(String actionId) {
        tracked.add("action:" + actionId);
    }
}
