package com.jalnolix.gsservices.utils;

import android.util.Log;

/**
 * Logging of the services layer, through android.util.Log under one fixed tag.
 */
public class GSLogger {
    public static final String TAG = "GSServices";

    public static void d(String theMessage) {
        Log.d(TAG, theMessage);
    }

    public static void w(String theMessage) {
        Log.w(TAG, theMessage);
    }

    public static void e(String theMessage) {
        Log.e(TAG, theMessage);
    }
}
