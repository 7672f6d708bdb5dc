/*
 * Tests banners through the started app: prepare() asks for a "menu" banner, ShowBanner places its
 * view in a container in the activity's window, and the banner() helper checks gravity,
 * visibility, click stats and hiding for one provider. AdsSettings.BANNER_PROVIDER selects the
 * provider and is static, so tearDown restores it. The second test removes the banner ids from
 * settings to reach the request failures.
 */
package com.jalnolix.gsads.banners;

import static com.garsanex.android.xgen.StartHarness.idleUntil;
import static com.jalnolix.gsads.interstitial.AdsTestKit.ads;
import static com.jalnolix.gsads.interstitial.AdsTestKit.rec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garsanex.android.xgen.StartHarness;
import com.jalnolix.gsads.interstitial.AdsTestKit;
import com.jalnolix.gsads.mediators.facebook.FacebookMediator;
import com.jalnolix.gsads.mediators.network.facebook.FacebookBannerProvider;
import com.jalnolix.gsservices.GSServices;
import com.jalnolix.gsservices.settings.AdsSettings;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Banners through the start (issue 5, job 3) and the failures of a request. */
@RunWith(RobolectricTestRunner.class)
public class BannerTest {
    StartHarness h;
    /**
     * The configured sizes, kept so bannerSize() can restore them after its temporary values.
     */
    final String[] sizes = {AdsSettings.BANNER_SIZE_LANDSCAPE_BIG, AdsSettings.BANNER_SIZE_LANDSCAPE_SMALL, AdsSettings.BANNER_SIZE_PORTRAIT_BIG, AdsSettings.BANNER_SIZE_PORTRAIT_SMALL};

    @After
    public void tearDown() {
        AdsSettings.BANNER_PROVIDER = "FB-B";
        if (h != null) h.stop();
    }

    /** The size for this screen, with the four settings made distinct. */
    String bannerSize() {
        // Distinct values show which of the four settings GetBannerSize picked: the portrait
        // default screen gives "PS", the 1280x800 landscape config gives "LB".
        AdsSettings.BANNER_SIZE_LANDSCAPE_BIG = "LB";
        AdsSettings.BANNER_SIZE_LANDSCAPE_SMALL = "LS";
        AdsSettings.BANNER_SIZE_PORTRAIT_BIG = "PB";
        AdsSettings.BANNER_SIZE_PORTRAIT_SMALL = "PS";
        String size = ads().GetBannerSize();
        AdsSettings.BANNER_SIZE_LANDSCAPE_BIG = sizes[0];
        AdsSettings.BANNER_SIZE_LANDSCAPE_SMALL = sizes[1];
        AdsSettings.BANNER_SIZE_PORTRAIT_BIG = sizes[2];
        AdsSettings.BANNER_SIZE_PORTRAIT_SMALL = sizes[3];
        return size;
    }

    static Object prepare() {
        List<Object> req = new CopyOnWriteArrayList<>();
        ads().PrepareBanner("menu", rec(AdsBannerRequestListener.class, req));
        idleUntil(() -> !req.isEmpty(), 5000);
        // The first listener call: a displayer on success, or a failure string.
        return req.get(0);
    }

    /**
     * Depth-first search of the view tree for the first view of the given type, or null.
     */
    static View find(View v, Class<?> type) {
        if (type.isInstance(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Prepares and shows the configured provider's banner, toggles its visibility, clicks and hides it. */
    void banner(String provider, Class<?> viewType, AdsBannerEnum gravity, AdsTestKit.StatsLog stats, String... shownCalls) {
        // Set before prepare so the container gets the matching gravity, TOP or BOTTOM.
        ads().SetBannerGravityVertical(gravity);
        AdsBannerDisplayer d = (AdsBannerDisplayer) prepare();
        List<Object> shown = new CopyOnWriteArrayList<>();
        ads().ShowBanner(d, rec(AdsBannerDisplayListener.class, shown));
        View view = find(h.activity.getWindow().getDecorView(), viewType);
        // The banner's parent is the container that carries the gravity and visibility.
        ViewGroup container = (ViewGroup) view.getParent();
        assertEquals(gravity == AdsBannerEnum.TOP ? Gravity.TOP : Gravity.BOTTOM, ((FrameLayout.LayoutParams) container.getLayoutParams()).gravity);
        assertEquals(View.VISIBLE, container.getVisibility());

        assertEquals(1, ads().GetBannerVisibility(d));
        // Visibility 0 hides the banner view itself (GONE) and 1 shows it again;
        // GetBannerVisibility reports the same 0 or 1.
        ads().SetBannerVisibility(d, 0);
        assertEquals(View.GONE, view.getVisibility());
        assertEquals(0, ads().GetBannerVisibility(d));
        ads().SetBannerVisibility(d, 1);
        assertEquals(1, ads().GetBannerVisibility(d));

        view.performClick();
        // A click sends one "banner.click" event naming the slot and provider.
        assertEquals(Arrays.asList("gameslot=menu,bidder=" + provider), stats.events("banner.click"));
        assertEquals(Arrays.asList(shownCalls), shown);
        ads().HideBanner(d);
        // Hiding detaches the view and sets the container to GONE.
        assertNull(view.getParent());
        assertEquals(View.GONE, container.getVisibility());
        // Stats record one start and one finish per banner; both lists are cleared so the next
        // provider's checks start empty.
        assertEquals(Arrays.asList("started menu,," + provider + ",,", "finished menu,," + provider + ",true,false"), stats.lines);
        stats.lines.clear();
        stats.events.clear();
    }

    @Test
    public void bannersOfBothProvidersLoadShowClickAndHide() throws Exception {
        h = StartHarness.start();
        AdsTestKit.StatsLog stats = new AdsTestKit.StatsLog();
        assertEquals("PS", bannerSize());
        banner("FB-B", com.facebook.ads.AdView.class, AdsBannerEnum.TOP, stats, "OnBannerStarted");
        AdsSettings.BANNER_PROVIDER = "ADMOB-B";
        // AdMob reports the return from the clicked ad as the banner's end.
        banner("ADMOB-B", com.google.android.gms.ads.AdView.class, AdsBannerEnum.BOTTOM, stats, "OnBannerStarted", "OnBannerFinished");

        // A hide and then a show called off the UI thread, before it runs either: the new banner shows.
        AdsBannerDisplayer first = (AdsBannerDisplayer) prepare(), next = (AdsBannerDisplayer) prepare();
        ads().ShowBanner(first, rec(AdsBannerDisplayListener.class, new CopyOnWriteArrayList<>()));
        // The hide and the show run on another thread, so both are posted to the UI thread, and
        // run in that order only while idling.
        Thread game = new Thread(() -> {
            ads().HideBanner(first);
            ads().ShowBanner(next, rec(AdsBannerDisplayListener.class, new CopyOnWriteArrayList<>()));
        });
        game.start();
        game.join();
        StartHarness.idleFor(100);
        View view = find(h.activity.getWindow().getDecorView(), com.google.android.gms.ads.AdView.class);
        // A single child means the hidden banner's view was removed before the new one was added.
        assertEquals(1, ((ViewGroup) view.getParent()).getChildCount());
        ads().HideBanner(next);
        assertNull(view.getParent());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void requestsFailWithoutTheConfiguredProvider() throws Exception {
        h = StartHarness.prepare();
        // Removes the Facebook and AdMob banner ids from the served settings, so no banner
        // provider is set up.
        h.server.settingsBody = h.server.dataFile("settings.json").replace(", \"banner\": \"fb-banner\"", "").replace(", \"banner\": \"ca-app-pub-0000000000000000/4\"", "");
        h.launch();
        idleUntil(() -> GSServices.GetInstance().IsInited(), 15000);
        assertEquals("LB", bannerSize());

        // With no provider at all the request fails with this message.
        assertEquals("OnRequestFailed No banner provider available (is it configured on server?)", prepare());
        BannerManager manager = ads().GetBannerManager();
        // After adding a Facebook provider by hand, asking for "ADMOB-B" fails for a different
        // reason: none of the available providers matches.
        manager.addProvider(new FacebookBannerProvider(manager, AdsTestKit.integration(FacebookMediator.class), "fb-banner"));
        AdsSettings.BANNER_PROVIDER = "ADMOB-B";
        assertEquals("OnRequestFailed No banner provider was chosen among available (server side configured to use: ADMOB-B)", prepare());

        List<Object> shown = new CopyOnWriteArrayList<>();
        // A null displayer is reported to the listener as a failed show.
        ads().ShowBanner(null, rec(AdsBannerDisplayListener.class, shown));
        assertEquals(Arrays.asList("OnBannerFailed Displayer"), shown);
    }
}
