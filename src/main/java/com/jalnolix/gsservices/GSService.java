package com.jalnolix.gsservices;

import android.app.Activity;
import android.content.Intent;

import com.jalnolix.gsservices.stats.AdsEvent;

import org.json.JSONObject;

/**
 * A service module (e.g. ads) registered with GSServices, which hands it the settings steps, the
 * user's data and the activity lifecycle.
 */
public interface GSService {
    void OnActivityResult(int theRequestCode, int theResultCode, Intent theData);
    void OnSettingsFailed(String theReason);
    void OnPause(Activity theActivity);
    void OnPrerollEnabled(String theURL);
    void OnResume(Activity theActivity);
    void SetDaysSinceInstall(int theDays);
    void IncomingEvent(AdsEvent theEvent);
    void OnNewSession();
    void OnSettingsUpdated();
    void SetUserID(String theUserID);
    void OnInsentive(JSONObject theData);
    void OnIntegrationActive(String theID, JSONObject theData);
    void OnInternetAvailable();
    void SetUserCountry(String theCountry);
    void SetUserIap(boolean theIap);
    boolean IsInitialized();
    void LoadingEnabled(boolean theLoad);
    void SetUserOrganic(boolean theOrganic);

    /**
     * Called after a stats sender sent an event.
     */
    default void OnEventSent(String theSenderID, AdsEvent theEvent) {}
}
