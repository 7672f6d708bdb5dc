/*
 * Checks how GSServices loads settings from the harness server, both at start and through later
 * UpdateSettings calls. The service calls must follow in order: each integration, the preroll and
 * the user country, then OnSettingsUpdated. The test also checks what lands in AdsSettings and the
 * settings store and which settings_loaded result is recorded. launchRecorded holds the server's
 * settings answer behind a latch until a call recorder and a RecordingSender are in place, so
 * nothing from the first load is missed. Other cases cover a server that is down, a body that
 * cannot be parsed, and reloads while loading is disabled.
 */
package com.jalnolix.gsservices.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garsanex.android.xgen.StartHarness;
import com.garsanex.android.xgen.StartHarness.RecordingSender;
import com.jalnolix.gsservices.GSServices;
import com.jalnolix.gsservices.stats.AdsEvent;
import com.jalnolix.gsservices.stats.Stats;

import gsserver.GameServicesServer;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsLoadTest {
    private StartHarness h;
    private List<String> calls;
    private RecordingSender sender;

    @After
    public void tearDown() {
        h.stop();
    }

    /** Launches with the settings answer held until a recording service and sender are registered. */
    private GSServices launchRecorded() {
        // The gate is set before launch so the first settings answer waits for countDown, which
        // runs only after recording is in place.
        CountDownLatch gate = new CountDownLatch(1);
        h.server.settingsGate = gate;
        h.launch();
        GSServices s = GSServices.GetInstance();
        calls = StartHarness.recordServiceCalls();
        sender = new RecordingSender("test");
        sender.CreateFilter(s, "test_filter");
        s.GetStats().AddSender(sender);
        gate.countDown();
        return s;
    }

    private boolean called(String prefix) {
        return calls.stream().anyMatch(c -> c.startsWith(prefix));
    }

    private double settingsLoadedResult() {
        // The result metric of the first settings_loaded event, or -1 if none has arrived yet; the
        // waits use -1 as not ready. The tests expect 0 on success, 1 for an unparsable body and 2
        // for a failed server.
        for (AdsEvent e : sender.events)
            if (e.mEventName.equals("settings_loaded"))
                for (AdsEvent.Metric m : e.mMetrics)
                    if (m.mName.equals("result"))
                        return m.mValue;
        return -1;
    }

    @Test
    public void startLoadsSettingsAndHandsEachPartOn() {
        // Set to 10 first, so a later value of 3 shows that the settings overrode it.
        AdsSettings.FIRST_AUCTION_TIMEOUT = 10;
        h = StartHarness.prepare();
        GSServices s = launchRecorded();
        StartHarness.idleUntil(() -> s.IsInited() && called("OnSettingsUpdated"), 15000);

        // The query must match exactly, keys in this order; on a mismatch the message shows the
        // actual query.
        assertTrue(h.server.lastSettingsQuery, h.server.lastSettingsQuery.equals("app=bbdeluxe&user=" + s.GetUser().GetUserID() + "&v=1.0&vc=1.0"));
        // Takes the latest position among the five OnIntegrationActive calls; OnSettingsUpdated
        // must come after all of them.
        int lastIntegration = 0;
        for (String id : new String[] {"GI", "UNITY", "VUNGLE", "FB", "ADMOB"}) {
            assertTrue(id, called("OnIntegrationActive(" + id + ","));
            lastIntegration = Math.max(lastIntegration, calls.indexOf(calls.stream().filter(c -> c.startsWith("OnIntegrationActive(" + id)).findFirst().get()));
        }
        assertTrue(calls.indexOf("OnSettingsUpdated()") > lastIntegration);
        assertTrue(calls.contains("OnPrerollEnabled(" + h.server.baseUrl() + "media/preroll.mp4)"));
        assertTrue(calls.contains("SetUserCountry(US)"));
        assertEquals("US", s.GetUser().GetUserCountry());
        assertEquals(3, AdsSettings.FIRST_AUCTION_TIMEOUT);
        // A Firebase sender exists after a successful load; the unparsable case below has none.
        assertNotNull(s.GetStats().GetSender(Stats.SENDER_FIREBASE));
        assertEquals("pool_a", s.GetSettings().GetSettingJSON("rewarded_gameslot_pools").optString("level_end"));
        StartHarness.idleUntil(() -> settingsLoadedResult() >= 0, 5000);
        assertEquals(0, settingsLoadedResult(), 0);
    }

    @Test
    public void serverDownSwitchesToFallbackAndRetriesOnceThenFails() {
        // Starting and at once stopping a server gives a base URL where nothing answers.
        GameServicesServer down = GameServicesServer.start(0);
        down.stop();
        h = StartHarness.prepare();
        h.serverUrl = down.baseUrl();
        // The harness server answers 500, so the fallback attempt fails as well.
        h.server.settingsStatus = 500;
        GSServices s = launchRecorded();
        StartHarness.idleUntil(() -> called("OnSettingsFailed("), 15000);
        StartHarness.idleFor(300);

        // One request reached the fallback, and AdsSettings now points at its base URL and its
        // settings? path.
        assertEquals(1, h.server.settingsRequests.get());
        assertEquals(h.server.baseUrl(), AdsSettings.BASE_URL);
        assertEquals(h.server.baseUrl() + "settings?", AdsSettings.GS_SETTINGS_URL);
        // OnSettingsFailed is called once, services stay uninited and the result is 2.
        assertEquals(1, calls.stream().filter(c -> c.startsWith("OnSettingsFailed(")).count());
        assertFalse(s.IsInited());
        assertEquals(2, settingsLoadedResult(), 0);
    }

    @Test
    public void unparsableSettingsFailWithResult1() {
        h = StartHarness.prepare();
        // The HTML body cannot be parsed: result 1 after a single request, with no Firebase sender
        // added.
        h.server.settingsBody = "<html>maintenance</html>";
        GSServices s = launchRecorded();
        StartHarness.idleUntil(() -> called("OnSettingsFailed(") && settingsLoadedResult() >= 0, 15000);

        assertEquals(1, settingsLoadedResult(), 0);
        assertEquals(1, h.server.settingsRequests.get());
        assertFalse(s.IsInited());
        assertNull(s.GetStats().GetSender(Stats.SENDER_FIREBASE));
    }

    @Test
    public void reloadWhileLoadingDisabledWaitsForEnable() {
        h = StartHarness.start();
        GSServices s = GSServices.GetInstance();
        calls = StartHarness.recordServiceCalls();
        AtomicReference<String> heard = new AtomicReference<>();

        // With loading disabled, the two UpdateSettings calls add no request beyond the one made
        // at start.
        s.SetLoadingEnabled(false);
        s.UpdateSettings(listener(heard));
        s.UpdateSettings(listener(heard));
        StartHarness.idleFor(300);
        assertEquals(1, h.server.settingsRequests.get());
        assertTrue(calls.contains("LoadingEnabled(false)"));

        // Enabling loading runs one held load, for two requests in total. It is a full load, since
        // OnIntegrationActive(GI) is seen, and neither listener is called.
        s.SetLoadingEnabled(true);
        StartHarness.idleUntil(() -> called("OnSettingsUpdated"), 15000);
        StartHarness.idleFor(300);
        assertEquals(2, h.server.settingsRequests.get());
        assertTrue(called("OnIntegrationActive(GI,"));
        assertNull(heard.get());
    }

    @Test
    public void incrementalReloadUpdatesSettingsOnly() {
        h = StartHarness.start();
        GSServices s = GSServices.GetInstance();
        calls = StartHarness.recordServiceCalls();
        AtomicReference<String> heard = new AtomicReference<>();
        // v is 2, the country is DE, there is one integration, and CONFIRM_MAX_QUEUE is overridden
        // to 7.
        h.server.settingsBody = "{\"v\":2,\"countrycode\":\"DE\",\"i\":[{\"id\":\"GI\",\"app\":\"x\"}],\"ads_overrides\":{\"CONFIRM_MAX_QUEUE\":7}}";

        s.UpdateSettings(listener(heard));
        StartHarness.idleUntil(() -> heard.get() != null && calls.contains("SetUserCountry(DE)"), 15000);
        int confirmMaxQueue = AdsSettings.CONFIRM_MAX_QUEUE;
        AdsSettings.CONFIRM_MAX_QUEUE = 100;

        assertEquals("updated", heard.get());
        assertEquals(2, s.GetSettings().GetSettingInt("v", 0));
        // debug_mirror_senders is missing from this body but still reads firebase from the earlier
        // load, so the update merges with the stored settings.
        assertEquals("firebase", s.GetSettings().GetSettingString("debug_mirror_senders", ""));
        assertEquals(7, confirmMaxQueue);
        // No integration or settings-updated calls are made; the reload changes only the settings,
        // the country and the override.
        assertFalse(called("OnIntegrationActive") || called("OnSettingsUpdated"));
    }

    private static GSSettingsListener listener(AtomicReference<String> heard) {
        return new GSSettingsListener() {
            @Override public void OnSettingsUpdated() { heard.set("updated"); }
            @Override public void OnSettingsFailed(String theReason) { heard.set("failed: " + theReason); }
        };
    }
}
