/*
 * Central service hub: Init creates the user and the settings loader, and the loader's callbacks
 * (OnSettingsFailed, OnIntegrationActive, OnSettingsUpdated and the others) are relayed to each
 * registered GSService and to Stats. Callbacks that may come from a worker thread go through
 * OnMain, which runs them inline on the main thread or posts them to it, so services and stats see
 * them there in call order. mLoading and mInited record whether a load is running or has
 * succeeded, and TryToInit uses them to start a retry. The class also offers device helpers:
 * connectivity, asset text, a private SharedPreferences store and a bonus map.
 */
package com.jalnolix.gsservices;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.settings.AdsSettingsLoader;
import com.jalnolix.gsservices.settings.GSSettings;
import com.jalnolix.gsservices.settings.GSSettingsListener;
import com.jalnolix.gsservices.stats.AdsEvent;
import com.jalnolix.gsservices.stats.Stats;
import com.jalnolix.gsservices.utils.GSDownloadQueue;
import com.jalnolix.gsservices.utils.GSLogger;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The hub of the services: loads the settings from the game-services server, hands each step on to
 * the registered services and to the stats, and passes the activity lifecycle on. The settings
 * steps arrive on a background thread and are handed on in order on the main thread.
 */
public class GSServices {
    public static final String SDK_VERSION = "1.0";

    /**
     * Set by each constructor call, so GetInstance returns the most recently created hub, or null
     * before any exists.
     */
    private static GSServices mInstance;

    /**
     * Copy-on-write, so a service added while a loop iterates does not throw; the running loop
     * keeps its snapshot.
     */
    private final List<GSService> mServices = new CopyOnWriteArrayList<>();
    private final GSSettings mSettings = new GSSettings();
    private final Stats mStats = new Stats(this);
    private final GSDownloadQueue mDownloadQueue = new GSDownloadQueue();
    private final ABTestManager mABTestManager = new ABTestManager();
    private final Map<String, String> mIncomingBonuses = new ConcurrentHashMap<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private Activity mActivity;
    private Context mContext;
    private User mUser;
    private AdvertisingIDProvider mAdvertisingIDProvider;
    private AdsSettingsLoader mLoader;
    /**
     * Volatile since OnSettingsFailed clears mLoading on the loader's calling thread while other
     * code reads it on the main thread.
     */
    private volatile boolean mInited;
    private volatile boolean mLoading;

    public GSServices() {
        GSLogger.d("Created GSServices");
        mInstance = this;
    }

    public static GSServices GetInstance() {
        return mInstance;
    }

    /**
     * Moves every server URL to a new base URL (ending with "/").
     */
    public static void SetServer(String theURL) {
        GSLogger.d("GSServices: SetServer: " + theURL);
        AdsSettings.SetBaseURL(theURL);
        // Concatenated directly, which is why the base must end with "/" for "media/test" to
        // become a subpath.
        GSSettings.TEST_VIDEOS_URL = theURL + "media/test";
    }

    public void AddService(GSService theService) {
        mServices.add(theService);
    }

    public List<GSService> GetServices() {
        return mServices;
    }

    /**
     * Starts the services for an activity: the user, then the first settings load.
     */
    public void Init(Activity theActivity, String theProjectID) {
        GSLogger.d("GSServices: Init: project " + theProjectID);
        mActivity = theActivity;
        mContext = theActivity.getApplicationContext();
        mUser = new User(mContext);
        mAdvertisingIDProvider = new AdvertisingIDProvider(mContext);
        // Raised before the loader is built so a TryToInit in the meantime does not start a second
        // load.
        mLoading = true;
        mLoader = new AdsSettingsLoader(this, theProjectID, true);
    }

    public boolean IsInited() {
        return mInited;
    }

    /**
     * Loads the settings again if they have not loaded yet and no load is running.
     */
    public void TryToInit() {
        // A null loader means Init has not run. mLoading blocks a retry while a load is in flight,
        // until OnSettingsFailed or OnSettingsUpdated clears it.
        if (mInited || mLoading || mLoader == null)
            return;

        mLoading = true;
        mLoader.reload(false, null);
    }

    public void SetLoadingEnabled(boolean theLoad) {
        // Needs Init first, since mLoader is only assigned there.
        mLoader.setLoadingEnabled(theLoad);

        for (GSService service : mServices)
            service.LoadingEnabled(theLoad);
    }

    /**
     * Incremental reload: updates the stored settings only; the listener hears the result.
     */
    public void UpdateSettings(GSSettingsListener theListener) {
        // Same precondition as SetLoadingEnabled: mLoader exists only after Init.
        mLoader.reload(true, theListener);
    }

    public void OnPause() {
        // Services hear the pause before the stats do, and OnResume keeps the same order; both
        // hand services the activity given to Init.
        for (GSService service : mServices)
            service.OnPause(mActivity);

        mStats.OnPause();
    }

    public void OnResume() {
        for (GSService service : mServices)
            service.OnResume(mActivity);

        mStats.OnResume();
    }

    public void OnActivityResult(int theRequestCode, int theResultCode, Intent theData) {
        for (GSService service : mServices)
            service.OnActivityResult(theRequestCode, theResultCode, theData);
    }

    /**
     * A game event: to the services (hooks) and to the stats.
     */
    public void RecordEvent(AdsEvent theEvent) {
        // Runs on the caller's thread, unlike RecordInnerEvent, which hops to the main thread.
        for (GSService service : mServices)
            service.IncomingEvent(theEvent);

        mStats.SendEvent(theEvent);
    }

    /**
     * An event of the services themselves: to the stats only.
     */
    public void RecordInnerEvent(final AdsEvent theEvent) {
        OnMain(() -> mStats.SendEvent(theEvent));
    }

    /**
     * Reports a configuration or integration error, keyed by a stable alert key.
     */
    public void AlertError(String theMessage, String theKey) {
        GSLogger.e(theMessage + " (" + theKey + ")");
        // Goes through RecordInnerEvent, so the alert reaches the stats only and never the
        // services' IncomingEvent.
        RecordInnerEvent(new AdsEvent("alert_error").With("key", theKey).With("message", theMessage));
    }

    // Settings steps, called by AdsSettingsLoader

    public void OnSettingsFailed(final String theReason) {
        GSLogger.w("GSServices: settings failed: " + theReason);
        // Cleared at once on the calling thread, so TryToInit can retry even before the services
        // hear of the failure on the main thread.
        mLoading = false;

        OnMain(() -> {
            for (GSService service : mServices)
                service.OnSettingsFailed(theReason);
        });
    }

    public void OnReconfigured() {
        // Only logged; neither this nor OnServiceActive tells any service or the stats.
        GSLogger.d("GSServices: reconfigured from new settings");
    }

    public void OnServiceActive(String theID, JSONObject theData) {
        GSLogger.d("GSServices: service active: " + theID);
    }

    public void OnAnalyticsActive(final String theID, final JSONObject theData) {
        GSLogger.d("GSServices: analytics active: " + theID);
        // Goes to the stats alone; integrations go to the services in OnIntegrationActive.
        OnMain(() -> mStats.OnAnalyticsActive(theID, theData));
    }

    public void OnIntegrationActive(final String theID, final JSONObject theData) {
        GSLogger.d("GSServices: integration active: " + theID);

        OnMain(() -> {
            for (GSService service : mServices)
                service.OnIntegrationActive(theID, theData);
        });
    }

    public void OnPrerollEnabled(final String theURL) {
        OnMain(() -> {
            for (GSService service : mServices)
                service.OnPrerollEnabled(theURL);
        });
    }

    public void OnInsentive(final JSONObject theData) {
        OnMain(() -> {
            for (GSService service : mServices)
                service.OnInsentive(theData);
        });
    }

    /**
     * The user's country and conversion ("organic" or "paid") as the server sees them; "" when
     * absent.
     */
    public void WithServerData(final String theCountryCode, final String theConversion) {
        OnMain(() -> {
            // An empty string leaves the current value alone; a null would throw inside the task,
            // which OnMain catches and logs.
            if (!theCountryCode.isEmpty()) {
                mUser.SetUserCountry(theCountryCode);

                for (GSService service : mServices)
                    service.SetUserCountry(theCountryCode);
            }

            if (!theConversion.isEmpty()) {
                // Any value other than "organic", such as "paid", sets organic to false.
                mUser.SetUserOrganic(theConversion.equals("organic"));

                for (GSService service : mServices)
                    service.SetUserOrganic(mUser.GetUserOrganic());
            }
        });
    }

    public void OnSettingsUpdated() {
        OnMain(() -> {
            // Set on the main thread, so IsInited turns true only once this task runs; after that
            // TryToInit does nothing.
            mInited = true;
            mLoading = false;
            GSLogger.d("GSServices: settings updated, services inited");

            for (GSService service : mServices)
                service.OnSettingsUpdated();

            mStats.OnSettingsUpdated();
        });
    }

    private void OnMain(final Runnable theTask) {
        Runnable guarded = () -> {
            try {
                theTask.run();
            } catch (Exception e) {
                GSLogger.e("GSServices: handing on failed: " + e);
                e.printStackTrace();
            }
        };

        // On the main thread the task runs before OnMain returns; from any other thread it is
        // queued, and the handler runs posted tasks in order.
        if (Looper.myLooper() == Looper.getMainLooper())
            guarded.run();
        else
            mMainHandler.post(guarded);
    }

    // Accessors

    public Activity GetActivity() {
        return mActivity;
    }

    public Context GetContext() {
        return mContext;
    }

    public User GetUser() {
        return mUser;
    }

    public GSSettings GetSettings() {
        return mSettings;
    }

    public Stats GetStats() {
        return mStats;
    }

    public GSDownloadQueue GetDownloadQueue() {
        return mDownloadQueue;
    }

    public ABTestManager GetABTestManager() {
        return mABTestManager;
    }

    public AdvertisingIDProvider GetAdvertisingIDProvider() {
        return mAdvertisingIDProvider;
    }

    public String GetSDKVersion() {
        return SDK_VERSION;
    }

    public String GetAppVersionName() {
        try {
            return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // An empty string stands for an unreadable version name.
            return "";
        }
    }

    private NetworkInfo GetActiveNetwork() {
        ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public boolean IsInternetConnected() {
        NetworkInfo network = GetActiveNetwork();
        return network != null && network.isConnected();
    }

    /**
     * The connection type every stats call carries: a ConnectivityManager.TYPE_* value, or -1
     * when not connected.
     */
    public int GetConnectionType() {
        NetworkInfo network = GetActiveNetwork();
        // Only a connected network counts: for example, a connected Wi-Fi network gives
        // ConnectivityManager.TYPE_WIFI, and a network that is present but disconnected gives -1.
        return network != null && network.isConnected() ? network.getType() : -1;
    }

    /**
     * The current network's type name in lower case, e.g. "wifi", or "none".
     */
    public String GetLastNetwork() {
        NetworkInfo network = GetActiveNetwork();
        // Unlike GetConnectionType this does not check isConnected, so a disconnected network
        // still gives its name.
        return network != null ? network.getTypeName().toLowerCase(Locale.US) : "none";
    }

    /**
     * Now, in seconds.
     */
    public long GetServerTime() {
        // Read from the device clock and truncated to whole seconds, e.g. 12999 ms gives 12.
        return System.currentTimeMillis() / 1000;
    }

    public boolean IsFreshInstall(int theSeconds) {
        // False before Init, when there is no user; e.g. 600 seconds since first start with
        // theSeconds 3600 gives true.
        return mUser != null && mUser.GetSecondsSinceFirstStart() < theSeconds;
    }

    /**
     * The text of a bundled asset, or null if it cannot be read.
     */
    public String LoadFile(String theAssetPath) {
        try (InputStream in = mContext.getAssets().open(theAssetPath)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;

            // Copies in 4096-byte chunks until read returns -1 at the end of the stream; the
            // try-with-resources closes the asset.
            while ((read = in.read(buffer)) != -1)
                out.write(buffer, 0, read);

            return out.toString(StandardCharsets.UTF_8);
        } catch (Exception e) {
            GSLogger.w("GSServices: LoadFile: cannot read " + theAssetPath + ": " + e.getMessage());
            return null;
        }
    }

    // Local key/value store, kept on the device

    private SharedPreferences GetLocalSettings() {
        // Looked up on each call; Android caches the instance per name, so this costs only a map
        // lookup.
        return mContext.getSharedPreferences("gsservices_local", Context.MODE_PRIVATE);
    }

    public boolean IsLocalSettingPresent(String theKey) {
        return GetLocalSettings().contains(theKey);
    }

    public String GetLocalSettingString(String theKey, String theDefault) {
        return GetLocalSettings().getString(theKey, theDefault);
    }

    public void SetSetting(String theKey, String theValue) {
        // apply updates memory at once and writes to disk in the background, so a later read sees
        // the value before it is saved.
        GetLocalSettings().edit().putString(theKey, theValue).apply();
    }

    /**
     * A bonus granted through remote config; the game reads it with GetIncomingBonus.
     */
    public void OnIncomingBonus(String theKey, String theValue) {
        GSLogger.d("GSServices: incoming bonus: " + theKey + " = " + theValue);
        // A later bonus with the same key replaces the earlier one; ConcurrentHashMap rejects a
        // null key or value with an exception.
        mIncomingBonuses.put(theKey, theValue);
    }

    public String GetIncomingBonus(String theKey) {
        // Null when no bonus with this key has arrived.
        return mIncomingBonuses.get(theKey);
    }
}
