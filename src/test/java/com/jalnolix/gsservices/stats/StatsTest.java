/*
 * Checks what Stats sends to Firebase Analytics once the harness start has loaded settings. The
 * tests cover what the Firebase filter lets through and how events are converted, such as a prompt
 * logged as gi_prompt and ad_prompt, or a win at level 3 as gs_first_win. They also cover how
 * debug mirroring to a recording AWS sender depends on settings, user id and advertising id, and
 * how Remote Config values reach the game. count and last read the events recorded by the
 * FirebaseAnalytics instance. settingsWith edits the server's settings file before launch so a
 * test can change a single key.
 */
package com.jalnolix.gsservices.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.garsanex.android.xgen.StartHarness;
import com.garsanex.android.xgen.StartHarness.RecordingSender;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.jalnolix.gsservices.GSServices;

import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StatsTest {
    private StartHarness h;

    @After
    public void tearDown() {
        // Remote Config server values are static, so they are reset to an empty map before the
        // harness stops.
        FirebaseRemoteConfig.setServerValues(Map.of());
        h.stop();
    }

    private static long count(String name) {
        return FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).events.stream().filter(e -> e.name.equals(name)).count();
    }

    /**
     * Returns the latest event with the name, or null if none was logged.
     */
    private static FirebaseAnalytics.Event last(String name) {
        FirebaseAnalytics.Event found = null;
        for (FirebaseAnalytics.Event e : FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).events)
            if (e.name.equals(name))
                found = e;
        return found;
    }

    /** The stand-in's settings file with some keys changed (null value = key removed). */
    private static String settingsWith(StartHarness h, String key, Object value) throws Exception {
        JSONObject settings = new JSONObject(h.server.dataFile("settings.json"));
        settings.remove(key);
        if (value != null)
            settings.put(key, value);
        return settings.toString();
    }

    @Test
    public void startActivatesFirebaseWhichLogsWhatItsFilterAndConversionsAllow() {
        h = StartHarness.start();
        GSServices s = GSServices.GetInstance();
        // gs_settings_loaded is logged once by the start.
        StartHarness.idleUntil(() -> count("gs_settings_loaded") == 1, 5000);

        // One GI prompt is logged as gi_prompt with the game slot, and as ad_prompt with the user
        // id.
        s.GetStats().OnSlotOnScreen("level_end", "slot1", "GI", true, true, false);
        assertEquals("level_end", last("gi_prompt").params.getString("gameslot"));
        assertEquals(s.GetUser().GetUserID(), last("ad_prompt").userId);

        // A win at level 2 logs nothing; a win at level 3 logs gs_first_win and still no
        // gs_level_end.
        s.RecordEvent(new AdsEvent("level_end").With("result", "win").With("level", 2));
        assertEquals(0, count("gs_level_end") + count("gs_first_win"));
        s.RecordEvent(new AdsEvent("level_end").With("result", "win").With("level", 3));
        assertEquals(0, count("gs_level_end"));
        assertEquals(1, count("gs_first_win"));

        s.AlertError("GSAds: something is off", "test_key");
        assertEquals("test_key", last("gs_alert_error").params.getString("gs_key"));
    }

    @Test
    public void withoutServerCopyTheBundledFilterDecides() throws Exception {
        h = StartHarness.prepare();
        // Without firebase_filter in the server settings, the filter bundled with the app applies
        // and drops alert errors.
        h.server.settingsBody = settingsWith(h, "firebase_filter", null);
        h.launch();
        StartHarness.idleUntil(() -> GSServices.GetInstance().IsInited() && count("gs_settings_loaded") == 1, 15000);

        GSServices.GetInstance().AlertError("GSAds: something is off", "test_key");
        assertEquals(0, count("gs_alert_error"));
    }

    /**
     * Restarts with a stored user id, an advertising id and debug_mirror_senders in settings.
     * Returns true only if an alert sent to Firebase also reaches an AWS RecordingSender as
     * debug_mirror, naming sender firebase and the original alert_error.
     */
    private boolean mirrored(String userId, String adid, String mirrorSenders) throws Exception {
        if (h != null)
            h.stop();
        // Written before prepare so the new start reads this user; commit stores it synchronously.
        RuntimeEnvironment.getApplication().getSharedPreferences("gsservices_user", 0).edit()
                .putString("user_id", userId).putLong("first_start", System.currentTimeMillis()).commit();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "advertising_id", adid);
        h = StartHarness.prepare();
        h.server.settingsBody = settingsWith(h, "debug_mirror_senders", mirrorSenders);
        h.launch();
        StartHarness.idleUntil(() -> GSServices.GetInstance().IsInited(), 15000);
        StartHarness.idleFor(100);

        RecordingSender aws = new RecordingSender(Stats.SENDER_AWS);
        aws.CreateFilter(GSServices.GetInstance(), "aws_filter");
        GSServices.GetInstance().GetStats().AddSender(aws);
        GSServices.GetInstance().AlertError("GSAds: something is off", "test_key");
        for (AdsEvent e : aws.events)
            if (e.mEventName.equals("debug_mirror")) {
                assertEquals("firebase", e.mAttributes.stream().filter(a -> a.mName.equals("sender")).findFirst().get().mValue);
                assertEquals("alert_error", e.mAttributes.stream().filter(a -> a.mName.equals("name_original")).findFirst().get().mValue);
                return true;
            }
        return false;
    }

    @Test
    public void debugMirrorFollowsSendersUsersAndAdids() throws Exception {
        String listedAdid = "38400000-8cf0-11bd-b23e-10b96e40000d";
        // user-2 is mirrored with any adid, user-9 only with the listed adid, and naming amplitude
        // as the mirror sender stops mirroring of Firebase events even for user-2 with the listed
        // adid.
        assertTrue(mirrored("user-2", "other-adid", "firebase"));
        assertTrue(mirrored("user-9", listedAdid, "firebase"));
        assertFalse(mirrored("user-9", "other-adid", "firebase"));
        assertFalse(mirrored("user-2", listedAdid, "amplitude"));
    }

    @Test
    public void remoteConfigPredSentOncePerValueAndBonusesReachTheGame() throws Exception {
        FirebaseRemoteConfig.setServerValues(Map.of("pred_offer", "firebase", "bonus_gems", "50"));
        h = StartHarness.prepare();
        // fetch_min_time 0 lets each resume fetch Remote Config again.
        h.server.settingsBody = settingsWith(h, "fetch_min_time", 0);
        h.launch();
        StartHarness.idleUntil(() -> "50".equals(GSServices.GetInstance().GetIncomingBonus("bonus_gems")), 15000);
        // pred_offer with value firebase is logged once as gs_pred_offer.
        assertEquals(1, count("gs_pred_offer"));

        FirebaseRemoteConfig.setServerValues(Map.of("pred_offer", "firebase", "bonus_gems", "60"));
        h.controller.pause().resume();
        StartHarness.idleUntil(() -> "60".equals(GSServices.GetInstance().GetIncomingBonus("bonus_gems")), 15000);
        // After a resume the bonus changes to 60, but the unchanged pred value logs no second
        // event.
        assertEquals(1, count("gs_pred_offer"));

        // A new pred value, firebase,aws, is logged again, bringing the count to 2.
        FirebaseRemoteConfig.setServerValues(Map.of("pred_offer", "firebase,aws"));
        h.controller.pause().resume();
        StartHarness.idleUntil(() -> count("gs_pred_offer") == 2, 15000);
    }
}
