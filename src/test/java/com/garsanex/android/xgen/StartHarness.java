/*
 * Drives the app start end to end under Robolectric, with each harness owning one
 * GameServicesServer. launch() writes the server URLs into the manifest meta-data, installs a
 * connected wifi network and takes XGenEngineStarter through its lifecycle. Tests either call
 * start(), or call prepare(), set server fields or URLs, then launch(). Since the test runs on the
 * main looper's thread, waiting means pumping that looper: idleUntil and idleFor do it while real
 * time passes for other threads. recordServiceCalls and RecordingSender capture what GSServices
 * and stats receive, and stop() ends each test.
 */
package com.garsanex.android.xgen;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;

import com.jalnolix.gsservices.GSService;
import com.jalnolix.gsservices.GSServices;
import com.jalnolix.gsservices.stats.AdsEvent;
import com.jalnolix.gsservices.stats.AdsRequestPersonalizedEnum;
import com.jalnolix.gsservices.stats.StatsSender;

import gsserver.GameServicesServer;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the stand-in server and launches XGenEngineStarter against it under Robolectric.
 * StartHarness.start() does it all and waits until the settings loaded; prepare() + launch() let a
 * test set server knobs or URLs first.
 */
public final class StartHarness {
    /**
     * Tests set its fields (status, bodies, gates, delays) before launch() and read its counters
     * afterwards.
     */
    public final GameServicesServer server;
    /** Server and fallback URLs written into the manifest meta-data; null = the server's. */
    public String serverUrl, fallbackUrl;
    /**
     * Kept so tests can drive pause and resume themselves and so stop() can destroy the activity.
     */
    public ActivityController<XGenEngineStarter> controller;
    public XGenEngineStarter activity;

    private StartHarness() {
        server = GameServicesServer.start(0);
    }

    public static StartHarness prepare() {
        return new StartHarness();
    }

    public static StartHarness start() {
        StartHarness h = prepare().launch();
        // idleUntil keeps the main looper running while it polls, so work posted there during init
        // can complete; 15 s bounds a load that never finishes.
        idleUntil(() -> GSServices.GetInstance().IsInited(), 15000);
        return h;
    }

    /** Points the meta-data at the server and launches the activity; does not wait. */
    public StartHarness launch() {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // The package info is edited in place, so this has to happen before buildActivity below
        // for the start code to read these URLs.
        Bundle meta = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(pkg).applicationInfo.metaData;
        // A null field falls back to the harness's own server, so a test can point one URL
        // elsewhere and keep the other working.
        meta.putString(XGenEngineStarter.META_SERVER_URL, serverUrl != null ? serverUrl : server.baseUrl());
        meta.putString(XGenEngineStarter.META_FALLBACK_URL, fallbackUrl != null ? fallbackUrl : server.baseUrl());
        // Robolectric's default network has no type name, which the stats need: a connected wifi instead.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // ShadowNetworkInfo.newInstance takes no type name, so the framework field is written
        // directly.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        // Made the active network so connectivity queries during the start see wifi.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        // setup() runs create, start, postCreate, resume and visible, so the start code has
        // already begun when launch() returns.
        controller = Robolectric.buildActivity(XGenEngineStarter.class).setup();
        activity = controller.get();
        return this;
    }

    /** Runs the main looper (advancing its clock with real time) until cond holds; fails after maxMs. */
    public static void idleUntil(BooleanSupplier cond, long maxMs) {
        // The deadline is in wall-clock time, because the looper clock only moves when idleFor is
        // called.
        long end = System.currentTimeMillis() + maxMs;
        while (true) {
            // Each round moves the main looper clock 10 ms forward and runs what falls due, so
            // delayed posts such as GSUIThreadRunnable's fire as rounds pass.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // Checked after idling, so a condition that already holds still costs one 10 ms round.
            if (cond.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("condition not met within " + maxMs + " ms");
            try {
                // The sleep gives background threads real time between rounds; an interrupt
                // becomes an AssertionError so the test stops instead of carrying on.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper for a while (for checking that something does not happen). */
    public static void idleFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        // The 5000 ms margin keeps idleUntil's own deadline from firing first: idleFor(5000)
        // returns after about 5000 ms and fails only past 10000.
        idleUntil(() -> System.currentTimeMillis() > end, ms + 5000);
    }

    /** Registers a GSService that records each call as "Name(arg,...)". */
    public static List<String> recordServiceCalls() {
        // A copy-on-write list lets the test read while calls are being added from any thread.
        List<String> calls = new CopyOnWriteArrayList<>();
        GSServices.GetInstance().AddService((GSService) Proxy.newProxyInstance(GSService.class.getClassLoader(),
                new Class<?>[] {GSService.class}, (proxy, method, args) -> {
                    // A call Foo("a", 2) is recorded as "Foo(a, 2)", since Arrays.toString gives
                    // "[a, 2]"; a call without arguments gives "Foo()".
                    calls.add(method.getName() + (args == null ? "()" : Arrays.toString(args).replace('[', '(').replace(']', ')')));
                    // boolean methods answer false because a null would throw when unboxed.
                    return method.getReturnType() == boolean.class ? false : null;
                }));
        return calls;
    }

    public void stop() {
        // Pauses, stops and destroys the activity in lifecycle order, then stops the server; once
        // per harness.
        controller.pause().stop().destroy();
        server.stop();
    }

    /** A stats sender that keeps the events sent to it. */
    public static class RecordingSender extends StatsSender {
        /**
         * Synchronized because events may be added from any thread; iterate it inside a
         * synchronized block on the list.
         */
        public final List<AdsEvent> events = Collections.synchronizedList(new java.util.ArrayList<>());

        public RecordingSender(String theID) { super(theID); }

        /**
         * Only SendEvent keeps anything; every other override here, Flush included, does nothing.
         */
        @Override public void SendEvent(String u, AdsEvent e) { events.add(e); }
        @Override public void Flush() {}
        @Override public void OnAuctionStarted(String u, int c, String a, String b, String d) {}
        @Override public void OnAuctionCompleted(String u, int c, String a, String b, String d, String e, float f) {}
        @Override public void OnAuctionTimedout(String u, int c, String a, String b, String d) {}
        @Override public void OnBidderFailed(String u, int c, String a, String b, String d) {}
        @Override public void OnAuctionFailed(String u, int c, String a, String b, String d) {}
        @Override public void OnAFIDSet(String u, String a) {}
        @Override public void OnSlotOnScreen(String u, int c, String a, String b, String d, boolean e, boolean f, boolean g) {}
        @Override public void OnRequestVideo(String u, int c, String a, String b, AdsRequestPersonalizedEnum p) {}
        @Override public void OnRequestVideoCompleted(String u, int c, String a, String b, String d, String e, AdsRequestPersonalizedEnum p) {}
        @Override public void OnRequestVideoFailed(String u, int c, String a, String b, String d, String e, String f, AdsRequestPersonalizedEnum p) {}
        @Override public void OnVideoStarted(String u, int c, String a, String b, String d, String e, String f, String g) {}
        @Override public void OnVideoFinished(String u, int c, String a, String b, String d, boolean e, boolean f, String g, String h, String i, String j) {}
        @Override public void OnInit(String u, String a, int c, String d) {}
        @Override public void OnInitAds(int c, String a) {}
        @Override public void OnLogGIResult(int a, int b, int c, int d, int e, int f, int g) {}
        @Override public void OnPause(int c) {}
        @Override public void OnResume(int c) {}
        @Override public void OnPrerollPlayed(String u, int c, String a) {}
        @Override public void OnInsentiveShown(String u, int c, String a, String b) {}
        @Override public void OnImpressionConfirm(String u, int c, String a, String b, String d, String e, int f) {}
        @Override public void OnUserIDSet(String u, String a) {}
        @Override public void OnPurchase(String u, String a, String b, String c, String d, String e, int f, boolean g, boolean h) {}
        @Override public void OnItemUsed(String u, int c, String a) {}
    }
}
