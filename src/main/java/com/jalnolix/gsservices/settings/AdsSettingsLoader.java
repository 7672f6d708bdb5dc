/*
 * Fetches this project's settings from a server over HTTP and applies them to the GSServices
 * instance. The constructor either loads at once or marks a reload as pending, and
 * setLoadingEnabled(true) later runs that pending load. reload builds a query from the project ID,
 * user ID, optional AFID, SDK and app version and, while an AB test is active, a URL-encoded JSON
 * of the test params and tags. A full (non-incremental) load also dispatches the service,
 * analytics and integration lists by id, while a network error switches to the fallback server and
 * reloads. A settings_loaded event records result 0 for success, 1 for an unusable response and 2
 * for a network error.
 */
package com.jalnolix.gsservices.settings;

import com.jalnolix.gsservices.GSServices;
import com.jalnolix.gsservices.stats.AdsEvent;
import com.jalnolix.gsservices.utils.GSHTTPHelper;
import com.jalnolix.gsservices.utils.GSHTTPListener;
import com.jalnolix.gsservices.utils.GSLogger;
import com.jalnolix.gsservices.utils.GSUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdsSettingsLoader {
    private GSServices services;
    private String          projectID;
    private boolean         loadingEnabled;
    /**
     * Set when a reload is asked for while loading is disabled; setLoadingEnabled(true) clears it
     * and runs one full reload.
     */
    private boolean         reloadPending;
    private final String    settingsLoadedEvent = "settings_loaded";
    private final String    resultKey           = "result";
    private final String    failReasonKey       = "fail_reason";
    private final String    serverKey           = "server";
    private final String    abTestEnabledKey = "ab_test_enabled";
    private final String    abTestTagsKey    = "ab_test_tags";
    /**
     * Never reset, so recordEventOnce lets only the first failure event through for the life of
     * this loader.
     */
    private boolean         eventRecorded;

    public AdsSettingsLoader(GSServices  theServices, String theProjectID, boolean theCanLoad) {
        this.services   = theServices;
        this.projectID  = theProjectID;
        this.loadingEnabled  = theCanLoad;
        this.reloadPending = false;

        if (theCanLoad)
            this.reload(false, null);
        else
            this.reloadPending = true;
    }

    public void setLoadingEnabled(boolean theCanLoad) {
        GSLogger.d("AdsSettingsLoader: SetLoadingEnabled: " + this.loadingEnabled + " -> " + theCanLoad);

        this.loadingEnabled = theCanLoad;

        // Disabling only blocks later reloads and does not cancel a request already sent; enabling
        // runs a load only if one was requested in between.
        if (theCanLoad && this.reloadPending) {
            this.reloadPending = false;
            this.reload(false, null);
        }
    }

    public void reload(final boolean theIncremental, final GSSettingsListener theListener) {
        GSLogger.d("AdsSettingsLoader: Reload: incremental = " + theIncremental);

        // The request is remembered rather than dropped, so enabling loading later still performs
        // a full load.
        if (!loadingEnabled) {
            reloadPending = true;

            GSLogger.d("AdsSettingsLoader: Reload: Cant' reload settings - can't load");
            return;
        }

        // Offline, failure goes to services but not to theListener, and reloadPending stays unset,
        // so this path schedules no retry.
        if (!services.IsInternetConnected()) {
            GSLogger.d("AdsSettingsLoader: Reload: Cant' reload settings - internet connection isn't available");

            services.OnSettingsFailed("Internet connection isn't available");
            return;
        }

        final String url = AdsSettings.GS_SETTINGS_URL + "app=" + projectID + "&user=" + this.services.GetUser().GetUserID();

        final String afid = this.services.GetUser().GetAFID();
        // The AFID parameter is added only when it is non-null and non-empty.
        String request = afid != null && !afid.equals("") ? url + "&afid=" + afid : url;

        // Pass SDK version and app version
        request += "&v=" + services.GetSDKVersion();
        request += "&vc=" + services.GetAppVersionName();

        String requestWithTestData = request;
        boolean isTestActive = services.GetABTestManager().GetABTestEnabled();

        if (isTestActive) {
            String abTestAttachment = "";

            // If building the JSON throws, abTestAttachment stays empty and the request goes out
            // without user_properties.
            try {
                // AB test params with the tags nested inside, sent as one JSON value
                JSONObject requestData = new JSONObject(services.GetABTestManager().GetABTestParams());
                requestData.put("tags", services.GetABTestManager().GetABTestTags());

                abTestAttachment = requestData.toString();
            } catch (Exception e) {
                GSLogger.e("AdsSettingsLoader: Reload: Cannot concatenate AB test params to a settings request: " + e.getMessage());
            }

            if (!abTestAttachment.isEmpty()) {
                GSLogger.d("AdsSettingsLoader: Reload: Adding to settings url ab test params: " + abTestAttachment);
                requestWithTestData += "&user_properties=" + GSUtils.Encode(abTestAttachment);
            }
        }

        GSLogger.d("AdsSettingsLoader: Reload: Loading settings from: " + requestWithTestData + " (incremental: " + theIncremental + ")");

        GSHTTPHelper helper = new GSHTTPHelper(requestWithTestData);

        helper.MakeRequest(true, new GSHTTPListener() {
            @Override
            public void OnError(String theReason) {
                GSLogger.w("AdsSettingsLoader: Reload: Failed to load settings: " + theReason);

                AdsEvent event = new AdsEvent(settingsLoadedEvent)
                        .With(resultKey, 2)
                        .With(failReasonKey, theReason)
                        .With(serverKey, AdsSettings.BASE_URL);

                // Only when the base server already is the fallback does the error reach services
                // and the once-only event; otherwise the server is switched and the load retried.
                if (AdsSettings.BASE_URL.equals(AdsSettings.FALLBACK_URL)) {
                    services.OnSettingsFailed(theReason);
                    recordEventOnce(event);
                } else {
                    GSLogger.w("AdsSettingsLoader: Reload: Try switching to fallback server: " + AdsSettings.FALLBACK_URL);

                    GSServices.SetServer(AdsSettings.FALLBACK_URL);
                    // The retry is always a full load with no listener, whatever theIncremental
                    // was, so the original listener hears nothing from this attempt.
                    reload(false, null);
                    // On this retry path the result 2 event is recorded directly, once per switch,
                    // not through recordEventOnce.
                    services.RecordInnerEvent(event);
                }
            }

            @Override
            public void OnSuccess(String theResult) {
                try {
                    JSONObject settings = new JSONObject(theResult);

                    GSLogger.d("AdsSettingsLoader: Reload: Settings loaded, version: " + (settings.has("v") ? settings.getInt("v") : -1) + "(incremental: " + theIncremental + ")");

                    // Settings are applied for incremental and full loads alike; only the hooks
                    // below depend on theIncremental.
                    services.GetSettings().OnSettingsUpdated(settings);

                    if (!theIncremental)
                        services.OnReconfigured();

                    if (!theIncremental) {
                        if (settings.has("s")) {
                            JSONArray servicesSettings = settings.getJSONArray("s");

                            // Each entry must carry a string id; a missing one throws into the
                            // catch below after earlier entries have already been dispatched.
                            for (int i = 0; i < servicesSettings.length(); ++i) {
                                JSONObject oneSettings = servicesSettings.getJSONObject(i);

                                String id = oneSettings.getString("id");

                                services.OnServiceActive(id, oneSettings);
                            }
                        }

                        if (settings.has("a")) {
                            JSONArray analyticsSettings = settings.getJSONArray("a");

                            for (int i = 0; i < analyticsSettings.length(); ++i) {
                                JSONObject oneSettings = analyticsSettings.getJSONObject(i);

                                String id = oneSettings.getString("id");

                                services.OnAnalyticsActive(id, oneSettings);
                            }
                        }

                        if (settings.has("i")) {
                            JSONArray integrationsSettings = settings.getJSONArray("i");

                            for (int i = 0; i < integrationsSettings.length(); ++i) {
                                JSONObject oneSettings = integrationsSettings.getJSONObject(i);

                                String id = oneSettings.getString("id");

                                services.OnIntegrationActive(id, oneSettings);
                            }
                        }
                    }

                    // Overrides are loaded for both kinds of load.
                    AdsSettings.LoadOverrides(settings);

                    if (!theIncremental) {
                        if (settings.has("preroll"))
                            services.OnPrerollEnabled(settings.getString("preroll"));

                        if (settings.has("insentive"))
                            services.OnInsentive(settings.getJSONObject("insentive"));
                    }

                    // A missing countrycode or conversion is passed on as an empty string.
                    String countryCode = settings.has("countrycode") ?
                            settings.getString("countrycode"):
                            "";

                    String conversion = settings.has("conversion") ?
                            settings.getString("conversion"):
                            "";

                    services.WithServerData(countryCode, conversion);

                    // Services hear of the update only after every step above, and only for full
                    // loads; the listener below is told for both kinds.
                    if (!theIncremental)
                        services.OnSettingsUpdated();

                    if (theListener != null)
                        theListener.OnSettingsUpdated();

                    // Success events bypass recordEventOnce, so each successful load records one.
                    services.RecordInnerEvent(new AdsEvent(settingsLoadedEvent)
                            .With(resultKey, 0)
                            .With(abTestEnabledKey, isTestActive)
                            .With(abTestTagsKey, services.GetABTestManager().GetABTestTags())
                    );
                } catch (Exception e) {
                    // This catch covers parse errors and exceptions from any callback above, so
                    // some settings may already be applied when failure is reported.
                    GSLogger.e("AdsSettingsLoader: Reload: Failed to load settings, unparsable result: " + theResult + " (message: " + e.getMessage() + ")");
                    e.printStackTrace();

                    // An incremental failure is reported only to theListener, not to services.
                    if (!theIncremental) services.OnSettingsFailed(e.getMessage());

                    if (theListener != null)
                        theListener.OnSettingsFailed(e.getMessage());

                    recordEventOnce(
                        new AdsEvent(settingsLoadedEvent)
                                .With(resultKey, 1)
                                .With(failReasonKey, e.getMessage())
                    );
                }
            }
        });
    }

    /**
     * Records theEvent only if no failure event has been recorded yet; later calls are silently
     * ignored.
     */
    private void recordEventOnce(final AdsEvent theEvent) {
        if (!eventRecorded) {
            eventRecorded = true;
            services.RecordInnerEvent(theEvent);
        }
    }
}
