package com.garsanex.android.xgen;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jalnolix.gsservices.GSServices;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.stats.Stats;
import com.jalnolix.gsservices.utils.GSLogger;

import gsserver.GameServicesServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start, with Robolectric as the Android host: runs the stand-in game-services server on the
 * port the manifest names, launches XGenEngineStarter, runs the main looper until the settings
 * have loaded, and prints what was activated. Run: mvn test -Dtest=StartExample -Drobolectric.logging=stdout
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        GameServicesServer server = GameServicesServer.start(8080);
        try {
            Robolectric.buildActivity(XGenEngineStarter.class).setup();
            GSServices services = GSServices.GetInstance();

            long end = System.currentTimeMillis() + 30000;
            while (!services.IsInited() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                Thread.sleep(10);
            }

            System.out.println("== settings loaded from " + AdsSettings.BASE_URL + " (" + server.settingsRequests.get() + " request)");
            System.out.println("== analytics active: firebase sender " + (services.GetStats().GetSender(Stats.SENDER_FIREBASE) != null));
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(GSLogger.TAG))
                if (item.msg.contains("integration active:") || item.msg.startsWith("Activating integration"))
                    System.out.println("== " + item.msg);
            System.out.println("== IsInited() = " + services.IsInited());
        } finally {
            server.stop();
        }
    }
}
