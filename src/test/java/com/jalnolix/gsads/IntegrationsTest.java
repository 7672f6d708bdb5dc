/*
 * Checks which network integrations GSAds builds from the "i" list in the server settings. An
 * edited settings.json is served, the start is launched, and the resulting integration classes are
 * compared in order. A later settings update with admob_only2, followed by OnIntegrationActive
 * calls, shows which integrations can still be added.
 */
package com.jalnolix.gsads;

import static com.garsanex.android.xgen.StartHarness.idleUntil;
import static com.jalnolix.gsads.interstitial.AdsTestKit.ads;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garsanex.android.xgen.StartHarness;
import com.jalnolix.gsads.interstitial.AdsTestKit;
import com.jalnolix.gsads.mediators.admob.AdmobIntegration;
import com.jalnolix.gsads.mediators.facebook.FacebookMediator;
import com.jalnolix.gsads.mediators.gs.GSIntegration;
import com.jalnolix.gsads.mediators.vungle.VungleIntegration;
import com.jalnolix.gsservices.GSServices;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Integrations from settings (issue 3, job 1). */
@RunWith(RobolectricTestRunner.class)
public class IntegrationsTest {
    StartHarness h;

    @After
    public void tearDown() {
        if (h != null) h.stop();
    }

    /**
     * Classes in GetIntegrations order, so the asserts check order as well as membership.
     */
    static List<Class<?>> integrations() {
        List<Class<?>> out = new ArrayList<>();
        for (GSAdsCallbacks c : ads().GetIntegrations()) out.add(c.getClass());
        return out;
    }

    @Test
    public void settingsNameTheIntegrations() throws Exception {
        h = StartHarness.prepare();
        JSONObject settings = new JSONObject(h.server.dataFile("settings.json")).put("admob_only", 0).put("i", new JSONArray(
                "[{id:GI,app:g},{id:ADC,app:a,key:k},{id:UNITY,app:u},{id:VUNGLE,app:v,key:V},{id:FB,app:f,key:F},{id:ADMOB,app:a,key:A}]"));
        h.server.settingsBody = settings.toString();
        // The gate holds back the settings answer until the StatsLog below exists, so the alert
        // raised while reading them is caught.
        h.server.settingsGate = new CountDownLatch(1);
        h.launch();
        AdsTestKit.StatsLog stats = new AdsTestKit.StatsLog();
        h.server.settingsGate.countDown();
        idleUntil(() -> GSServices.GetInstance().IsInited(), 15000);

        // ADC is deprecated (alert only), UNITY has no key, ADMOB is off while admob_only is 0.
        assertEquals(Arrays.asList(GSIntegration.class, VungleIntegration.class, FacebookMediator.class), integrations());
        assertTrue(stats.events("alert_error").toString(), stats.events("alert_error").get(0).contains("ads_check_integration_adcolony"));

        // admob_only 1 (either key): only ADMOB.
        GSServices.GetInstance().GetSettings().OnSettingsUpdated(settings.put("admob_only2", 1));
        ads().OnIntegrationActive("UNITY", new JSONObject("{app:u,key:U}"));
        ads().OnIntegrationActive("ADMOB", new JSONObject("{app:a,key:A}"));
        assertEquals(Arrays.asList(GSIntegration.class, VungleIntegration.class, FacebookMediator.class, AdmobIntegration.class), integrations());
    }
}
