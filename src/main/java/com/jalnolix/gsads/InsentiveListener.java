package com.jalnolix.gsads;

import com.jalnolix.gsads.rewarded.AdsDisplayer;

/**
 * Implemented by the app: a hook fired and its displayer should be shown, normally through
 * GSAds.ShowInsentive.
 */
public interface InsentiveListener {
    void ShowInsentive(AdsDisplayer theDisplayer);
}
