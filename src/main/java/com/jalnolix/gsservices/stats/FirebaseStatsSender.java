/*
 * Sends a few ad lifecycle callbacks (video start, successful video finish, slot on screen, item
 * used) and generic AdsEvent objects to Firebase Analytics as named events, setting the user id
 * before each one; the remaining callbacks do nothing. It also owns a Firebase Remote Config
 * instance, which is created and fetched at construction and fetched again on each OnResume, with
 * fetches throttled against server time. A fetch waits on a background task until an activity
 * exists, then fetches and activates on the UI thread. After that, "pred_" keys whose value
 * changed from the locally cached copy are re-sent as events to the listed senders, and every
 * "bonus_" key is handed to OnIncomingBonus. Failures are logged and swallowed, not thrown.
 */
package com.jalnolix.gsservices.stats;

import android.os.Bundle;

import com.jalnolix.gsservices.GSServices;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.settings.GSSettings;
import com.jalnolix.gsservices.utils.GSAsync;
import com.jalnolix.gsservices.utils.GSLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

class FirebaseStatsSender extends StatsSender {

    /**
     * Stays null if FirebaseAnalytics.getInstance throws in the constructor; each event method
     * then fails inside its own try, and the exception is only logged.
     */
    private FirebaseAnalytics mAnalytics;
    private FirebaseRemoteConfig mRemoteConfig;

    /**
     * Compared with GetServerTime() in fetchRemoteConfig to enforce the fetch_min_time interval
     * between fetch requests.
     */
    private long mLastFetchTime = 0; // 0 means we never requested it

    public FirebaseStatsSender(GSServices theServices) {
        super(Stats.SENDER_FIREBASE);

        try {
            mAnalytics = FirebaseAnalytics.getInstance(theServices.GetContext());
            // Sits inside the same try as getInstance, so if analytics setup throws, no filter is
            // created.
            CreateFilter(theServices, "firebase_filter");

            GSLogger.d("FirebaseStatsSender: Firebase inited");
        } catch (Exception anException) {
            GSLogger.d("FirebaseStatsSender: Firebase failed to init: " + anException.getMessage());
        }

        // Runs outside the try above, so Remote Config is set up even when analytics init failed.
        createRemoteConfig();
    }

    @Override
    public void OnAuctionStarted(String theUserID, int theConnection, String theSlotID, String theType, String theBiddersCSV) {
    }

    @Override
    public void OnAuctionTimedout(String theUserID, int theConnection, String theSlotID, String theType, String theFailedBiddersCSV) {
    }

    @Override
    public void OnAuctionFailed(String theUserID, int theConnection, String theSlotID, String theType, String theBiddersCSV) {
    }

    @Override
    public void OnAuctionCompleted(String theUserID, int theConnection, String theSlotID, String theType, String theBiddersCSV, String theWinner, float theTimetook) {
    }

    @Override
    public void OnBidderFailed(String theUserID, int theConnection, String theSlotID, String theBidder, String theReason) {
    }

    @Override
    public void OnLogGIResult(int theConnection, int theIap, int theOrganic, int theDays, int theCents, int theWon, int theLostReason) {
    }

    @Override
    public void OnPurchase(final String theUserID, String thePurchaseData, String theSignature, String thePrice, String theCurrency, String theSKU, int theAmount, boolean theValidated, boolean theSandbox) {
    }

    @Override
    public void OnResume(int theConnection) {
        // Every resume asks for a fetch, but fetchRemoteConfig returns early if the last request
        // was too recent.
        fetchRemoteConfig();
    }

    @Override
    public void OnRequestVideo(String theUserID, int theConnection, String theSlotID, String theBidder, AdsRequestPersonalizedEnum theRequestPersonalized) {
    }

    @Override
    public void OnRequestVideoCompleted(String theUserID, int theConnection, String theSlotID, String theBidder,
                                        String theAdID, String theFID, AdsRequestPersonalizedEnum theRequestPersonalized) {
    }

    @Override
    public void OnRequestVideoFailed(String theUserID, int theConnection, String theSlotID, String theBidder, String theReason,
                                     String theAdID, String theFID, AdsRequestPersonalizedEnum theRequestPersonalized) {
    }


    @Override
    public void OnVideoStarted(String theUserID, int theConnection, String theGameSlotID, String theSlotID, String theBidder, String theAdID, String theFID, String thePlacementID) {
        try {
            // The user id is set before every event so that the event is attributed to the user
            // passed in this call.
            mAnalytics.setUserId(theUserID);
            Bundle aData = new Bundle();

            aData.putString("gameslot", theGameSlotID);
            aData.putString("slot", theSlotID);
            aData.putString("net", theBidder);
            aData.putString("adid", theAdID);
            aData.putString("fid", theFID);
            mAnalytics.logEvent("gi_impression", aData);
            GSLogger.d("Firebase: gi_impression");
        } catch (Exception anException) {
            GSLogger.d("Firebase: failed: " + anException.getMessage());
        }
    }

    @Override
    public void OnVideoFinished(String theUserID, int theConnection, String theGameSlotID, String theSlotID, String theBidder, boolean theSuccess, boolean theClicked, String theAdID, String theFID, String theImpId, String theSubnetwork) {
        // Only successful finishes produce gi_reward; unsuccessful ones log nothing to Firebase.
        if (theSuccess) {
            try {
                mAnalytics.setUserId(theUserID);
                Bundle aData = new Bundle();

                aData.putString("gameslot", theGameSlotID);
                aData.putString("slot", theSlotID);
                aData.putString("net", theBidder);
                aData.putString("adid", theAdID);
                aData.putString("fid", theFID);
                mAnalytics.logEvent("gi_reward", aData);
                GSLogger.d("Firebase: gi_reward");
            } catch (Exception anException) {
                GSLogger.d("Firebase: failed: " + anException.getMessage());
            }
        }
    }

    @Override
    public void OnSlotOnScreen(String theUserID, int theConnection, String theGameSlotID, String theSlotID, String theBidder, boolean theCanShow, boolean theQualify, boolean thePrepared) {
        try {
            mAnalytics.setUserId(theUserID);
            Bundle aData = new Bundle();

            aData.putString("gameslot", theGameSlotID);
            aData.putString("slot", theSlotID);
            mAnalytics.logEvent("ad_prompt", aData);
            // The same parameter bundle is logged under two event names, so each slot-on-screen
            // counts once in each event.
            mAnalytics.logEvent("gi_prompt", aData);
            GSLogger.d("Firebase: ad_prompt / gi_prompt");
        } catch (Exception anException) {
            GSLogger.d("Firebase: failed: " + anException.getMessage());
        }
    }

    @Override
    public void OnItemUsed(String theUserID, int theConnection, String theGameSlotID) {
        try {
            mAnalytics.setUserId(theUserID);
            Bundle aData = new Bundle();

            aData.putString("gameslot", theGameSlotID);
            mAnalytics.logEvent("item_used", aData);
            GSLogger.d("Firebase: item_usedt");
        } catch (Exception anException) {
            GSLogger.d("Firebase: failed: " + anException.getMessage());
        }
    }

    @Override
    public void OnInsentiveShown(String theUserID, int theConnection, String theAdID, String theFID) {
    }

    @Override
    public void OnPrerollPlayed(String theUserID, int theConnection, String thePrerollName) {
    }

    @Override
    public void OnUserIDSet(String theUserID, String theAFID) {
    }

    @Override
    public void OnAFIDSet(String theUserID, String theAFID) {
    }

    @Override
    public void OnPause(int theConnection) {
    }

    @Override
    public void Flush() {
    }

    @Override
    public void OnInit(String theUserID, String theAFID, int theConnection, String theSDKVersion) {
    }

    @Override
    public void OnInitAds(int theConnection, String theKeyHash) {
    }

    @Override
    public void OnImpressionConfirm(String theUserID, int theConnection, String theImpressionID, String theCustom0, String theCustom1, String theCustom2, int theState) {
    }

    @Override
    public void SendEvent(String theUserID, AdsEvent theEvent) {
        try {
            mAnalytics.setUserId(theUserID);
            Bundle aData = new Bundle();

            for (AdsEvent.Attribute anAttribute : theEvent.mAttributes) {
                // Names get the event prefix unless the event is raw, e.g. prefix "ads" and
                // attribute "slot" give "ads_slot", while a raw event keeps "slot".
                String aName = theEvent.mRawData ? anAttribute.mName : theEvent.mPrefix + "_" + anAttribute.mName;
                aData.putString(aName, anAttribute.mValue);
                GSLogger.d(aName + "=" + anAttribute.mValue);
            }

            for (AdsEvent.Metric aMetric : theEvent.mMetrics) {
                String aName = theEvent.mRawData ? aMetric.mName : theEvent.mPrefix + "_" + aMetric.mName;
                // Metrics are stored as doubles, so Firebase receives them as numeric parameters,
                // not strings.
                aData.putDouble(aName, aMetric.mValue);
                GSLogger.d(aName + "=" + aMetric.mValue);
            }

            // The event name follows the same prefix rule as its parameters.
            String aName = theEvent.mRawData ? theEvent.mEventName : theEvent.mPrefix + "_" + theEvent.mEventName;
            mAnalytics.logEvent(aName, aData);
            GSLogger.d("Firebase: custom event: " + aName);
        } catch (Exception anException) {
            GSLogger.d("Firebase: failed: " + anException.getMessage());
        }
    }

    public void createRemoteConfig()
    {
        try {
            // If getInstance throws, mRemoteConfig stays null and the initial fetch below is
            // skipped; the exception is only logged.
            mRemoteConfig = FirebaseRemoteConfig.getInstance();
            // The first call normally passes the throttle, because mLastFetchTime is still 0.
            fetchRemoteConfig();
            GSLogger.d("FirebaseStatsSender: CreateRemoteConfig: remote config was created and fetch was requested");
        } catch (Exception anException) {
            GSLogger.w("FirebaseStatsSender: CreateRemoteConfig: exception on creating and fetching remote config: " + anException.getMessage());
        }
    }

    public void fetchRemoteConfig()
    {
        int aFetchMinTime = FirebaseStatsSender.GetSettings().GetSettingInt("fetch_min_time", 60);
        // Example: fetch_min_time 60, last request at 1000, server time 1030 gives 30 < 60, so
        // nothing is fetched.
        if (FirebaseStatsSender.GetServerTime() - mLastFetchTime < aFetchMinTime)
            return;

        mLastFetchTime = FirebaseStatsSender.GetServerTime(); // no matter the result, throttle the next fetch
        // In developer mode, use a short minimum fetch interval.
        final boolean isDebug = AdsSettings.IS_TEST == 1;
        if (isDebug) {
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                            .setMinimumFetchIntervalInSeconds(60)
                            .build();
            // The settings update is asynchronous and is not awaited before the fetch below is
            // scheduled.
            mRemoteConfig.setConfigSettingsAsync(configSettings);
            GSLogger.d("FirebaseStatsSender: FetchRemoteConfig: set minimum fetch interval to 60 seconds as being in developer mode");
        }

        // fetch later on the ui thread, once an activity is available
        new GSAsync(()-> {

            // Polls once a second with no timeout, so the background task keeps waiting as long as
            // no activity is set; an interrupted sleep is logged and the loop carries on.
            while (FirebaseStatsSender.GetActivity() == null) {
                try {
                    GSLogger.d("FirebaseStatsSender: FetchRemoteConfig: waiting for activity to be present (GSServices.Init() call) for 1 more second...");
                    Thread.sleep(1000);
                } catch (Exception anException) {
                    GSLogger.w("FirebaseStatsSender: FetchRemoteConfig: something is wrong during waiting for an activity: " + anException.getMessage());
                }
            }


            try {
                // The activity is read again here and passed again as the listener's lifecycle
                // owner below.
                FirebaseStatsSender.GetActivity().runOnUiThread(() -> {
                    // Passed to fetch() as the minimum interval in seconds; cached values younger
                    // than this are reused instead of asking the service.
                    long aCacheExpiration = GSSettings.REMOTE_CONFIG_CACHE;

                    // In developer mode the cache expiration is 0, so each fetch
                    // retrieves values from the service.
                    if (isDebug) {
                        aCacheExpiration = 0;
                    }
                    // The values are read once the fetched set is activated, which also completes
                    // asynchronously.
                    mRemoteConfig.fetch(aCacheExpiration)
                            .onSuccessTask(aFetched -> mRemoteConfig.activate())
                            .addOnCompleteListener(FirebaseStatsSender.GetActivity(), task -> {
                                // Success here means both the fetch and the activate succeeded,
                                // because onSuccessTask runs activate only after a successful
                                // fetch.
                                if (task.isSuccessful()) {
                                    GSLogger.d("FirebaseStatsSender: FetchRemoteConfig: remote config fetched");
                                    Map<String, FirebaseRemoteConfigValue> aSettings = mRemoteConfig.getAll();
                                    for (String aKey : aSettings.keySet()) {
                                        // requireNonNull throws if a listed key has no value, and
                                        // that exception is not caught inside this loop.
                                        GSLogger.d("FirebaseStatsSender: FetchRemoteConfig: '" + aKey + "' = '" + Objects.requireNonNull(aSettings.get(aKey)).asString() + "'");
                                    }

                                    try {
                                        // Each "pred_" value is a comma-separated list of sender
                                        // names that should receive an event named after the key.
                                        Set<String> aKeys = mRemoteConfig.getKeysByPrefix("pred_");
                                        GSLogger.d("FirebaseStatsSender: FetchRemoteConfig: got predicted events: " + aKeys.size());

                                        for (String aKey : aKeys) {
                                            try {
                                                String aSenderNames = mRemoteConfig.getString(aKey);

                                                // Example: key "pred_x" is cached under
                                                // "firebase_remote_config_pred_x"; an unchanged
                                                // value is skipped, so the event is sent only once
                                                // for each distinct value.
                                                String aLocalConfigKey = "firebase_remote_config_" + aKey;
                                                if (IsLocalSettingPresent(aLocalConfigKey)) {
                                                    if (aSenderNames.equals(GetLocalSettingString(aLocalConfigKey, ""))) {
                                                        GSLogger.d("FirebaseStatsSender: FetchRemoteConfig: got event: '" + aKey + "' with '" + aSenderNames + "' which is equal to locally cached, do nothing");
                                                        continue;
                                                    }
                                                }


                                                GSLogger.d("FirebaseStatsSender: FetchRemoteConfig: got event: '" + aKey + "' with '" + aSenderNames + "' which differs from a cached one '" + GetLocalSettingString(aLocalConfigKey, "") + "'");

                                                // No trimming is done, so "a, b" yields the names
                                                // "a" and " b".
                                                String[] aSenders = aSenderNames.split(",");
                                                // The event is sent before the value is cached; if
                                                // sending throws, the cache is not updated and the
                                                // key is tried again on the next successful fetch.
                                                FirebaseStatsSender.GetStats().SendEventTo(new AdsEvent(aKey), aSenders);
                                                SetSetting(aLocalConfigKey, aSenderNames);
                                            } catch (Exception anException) {
                                                GSLogger.w("FirebaseStatsSender: FetchRemoteConfig: exception on parsing remote config: " + anException.getMessage());
                                            }
                                        }

                                        // Bonus keys have no local cache, so each one is passed to
                                        // OnIncomingBonus on every successful fetch.
                                        Set<String> aBonusKeys = mRemoteConfig.getKeysByPrefix("bonus_");

                                        for (String aKey : aBonusKeys) {
                                            // Each key has its own try, so one bad entry does not
                                            // stop the rest.
                                            try {
                                                String aValue = mRemoteConfig.getString(aKey);
                                                FirebaseStatsSender.OnIncomingBonus(aKey, aValue);
                                            } catch (Exception anException) {
                                                GSLogger.w("FirebaseStatsSender: FetchRemoteConfig: Failed to parse bonuses: " + anException.getMessage());
                                            }
                                        }
                                    } catch (Exception anException) {
                                        GSLogger.w("FirebaseStatsSender: FetchRemoteConfig: Failed to parse remove config: " + anException.getMessage());
                                    }
                                } else {
                                    Exception anException = task.getException();
                                    // getException can be null, so a fixed message is logged in
                                    // that case.
                                    String aMessage = anException != null ? anException.getMessage() : "unknown (no exception)";
                                    GSLogger.d("FirebaseStatsSender: FetchRemoteConfig: Remote config failed: " + aMessage);
                                }
                            });
                });
            } catch (Exception e) {
                // Catches failures while posting to the UI thread; errors in the fetch listener
                // itself are handled inside it.
                GSLogger.e("FirebaseStatsSender: FetchRemoteConfig: Cannot run ui thread to settle loading enabled, exception: " + e.getMessage());
            }
        });
    }


}
