/*
 * Builds the user identity the services work with, such as the user id that GSPay puts into its
 * validation URL. The first construction stores a random UUID and the current time in private
 * preferences, and every later construction reads them back, so both stay the same across
 * restarts. The device id is read from the system's ANDROID_ID setting. The install age is derived
 * from the stored first-start time.
 */
package com.jalnolix.gsservices;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

/**
 * The player as the services know them. The user id and the time of the first start are made once
 * and kept in the app's preferences; country and conversion come from the settings server.
 */
public class User {
    private static final String PREFS = "gsservices_user";

    private final String mUserID;
    private final String mDeviceID;
    private final long mFirstStartMillis;
    /**
     * Nothing in this class assigns it, so GetAFID returns null.
     */
    private String mAFID = null;
    private String mCountry = "";
    private boolean mIap = false;
    /**
     * The user counts as organic until SetUserOrganic says otherwise.
     */
    private boolean mOrganic = true;

    public User(Context theContext) {
        SharedPreferences prefs = theContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

        // Only user_id is checked, but both keys are written in the same edit, so first_start
        // exists whenever user_id does. apply writes to disk in the background but updates the
        // in-memory values at once, so the reads below already see the new pair.
        if (!prefs.contains("user_id")) {
            prefs.edit()
                    .putString("user_id", UUID.randomUUID().toString())
                    .putLong("first_start", System.currentTimeMillis())
                    .apply();
        }

        mUserID = prefs.getString("user_id", "");
        // The fallback matters only if first_start is missing; the install age then counts from
        // this start.
        mFirstStartMillis = prefs.getLong("first_start", System.currentTimeMillis());

        String deviceID = Settings.Secure.getString(theContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        // ANDROID_ID can come back null; it is turned into an empty string so GetDeviceID never
        // returns null.
        mDeviceID = deviceID != null ? deviceID : "";
    }

    public String GetUserID() {
        return mUserID;
    }

    public String GetAFID() {
        return mAFID;
    }

    public String GetDeviceID() {
        return mDeviceID;
    }

    public String GetUserCountry() {
        return mCountry;
    }

    void SetUserCountry(String theCountry) {
        mCountry = theCountry;
    }

    public boolean GetUserIap() {
        return mIap;
    }

    public boolean GetUserOrganic() {
        return mOrganic;
    }

    void SetUserOrganic(boolean theOrganic) {
        mOrganic = theOrganic;
    }

    long GetSecondsSinceFirstStart() {
        // Whole seconds, truncated by the integer division: for example, 2500 ms elapsed gives 2.
        return (System.currentTimeMillis() - mFirstStartMillis) / 1000;
    }

    public int GetDaysSinceInstall() {
        // The remainder is dropped: 200000 seconds / 86400 = 2 days.
        return (int) (GetSecondsSinceFirstStart() / 86400);
    }
}
