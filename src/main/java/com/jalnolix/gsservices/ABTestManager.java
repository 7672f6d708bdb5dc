package com.jalnolix.gsservices;

/**
 * The user's AB test: whether one is running, its parameters (a JSON object text) and tags (CSV),
 * which the settings request carries.
 */
public class ABTestManager {
    private boolean mEnabled = false;
    private String mParams = "{}";
    private String mTags = "";

    public boolean GetABTestEnabled() {
        return mEnabled;
    }

    public String GetABTestParams() {
        return mParams;
    }

    public String GetABTestTags() {
        return mTags;
    }
}
