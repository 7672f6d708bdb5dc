package com.jalnolix.gsads.mediators;

import android.app.Activity;

/**
 * Gets the activity pause and resume that GSAds is told about.
 */
public interface ActivityLifecycleListener {
    void OnPause(Activity theActivity);
    void OnResume(Activity theActivity);
}
