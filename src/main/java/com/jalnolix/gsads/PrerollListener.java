package com.jalnolix.gsads;

/**
 * Implemented by the app to follow a preroll shown through GSAds.ShowPreroll.
 */
public interface PrerollListener {
    void PrerollStarted();
    void PrerollEnded();
    void PrerollFailed();
}
