/*
 * Holds the ads layer's process-wide settings as plain static fields that any code can read or
 * assign. The static block calls SetBaseURL with an empty base, so every endpoint starts as a bare
 * relative path. LoadOverrides then replaces tunables from the settings JSON, and each field whose
 * key is missing keeps its current value. Nothing here is synchronized, so a reader sees whatever
 * the last SetBaseURL or LoadOverrides call wrote.
 */
package com.jalnolix.gsservices.settings;

import com.jalnolix.gsservices.utils.AdsOrientation;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Tunables of the ads layer and the game-services server's endpoints. Every *_URL is built from
 * BASE_URL by SetBaseURL (GSServices.SetServer) and ends where a query parameter can start. The
 * server may override the tunables through its "ads_overrides" object, one key per field name.
 */
public class AdsSettings {
    /**
     * Change this only through SetBaseURL: assigning it directly leaves every derived *_URL
     * pointing at the old base.
     */
    public static String BASE_URL;
    /**
     * Neither SetBaseURL nor LoadOverrides writes this field, so only code that assigns it changes
     * it.
     */
    public static String FALLBACK_URL = "";
    public static String GS_SETTINGS_URL;
    public static String CONFIRM_URL;
    public static String GS_BID_URL;
    public static String GS_VIDEO_URL;
    public static String UNITY_BID_URL;
    public static String VUNGLE_BID_URL;
    public static String ADMOB_BID_URL;
    public static String FACEBOOK_BID_URL;
    public static String PAY_VALIDATE_URL;

    /**
     * LoadOverrides reads none of these four test and orientation fields, so only code can change
     * them.
     */
    public static int IS_TEST = 0;
    public static String TEST_DEVICE_ID = "";
    public static String TEST_DEVICE_ID_ADMOB = null;
    public static AdsOrientation ALLOWED_ORIENTATION = AdsOrientation.ANY;

    public static String BANNER_PROVIDER = "FB-B";
    public static String BANNER_SIZE_LANDSCAPE_BIG = "BANNER_BIG";
    public static String BANNER_SIZE_LANDSCAPE_SMALL = "BANNER_SMALL";
    public static String BANNER_SIZE_PORTRAIT_BIG = "BANNER_BIG";
    public static String BANNER_SIZE_PORTRAIT_SMALL = "BANNER_SMALL";
    public static int BIG_SCREEN_DP = 600;
    public static String ADS_DEFAULT_INTERSTITIAL = "default";
    /**
     * A fresh mutable LinkedList, so callers can edit it without touching the Arrays.asList view.
     * An override replaces the whole list and does not merge with it.
     */
    public static List<String> DISABLE_FAILED_INTEGRATION = new LinkedList<>(Arrays.asList("UNITY", "VUNGLE"));
    public static boolean SHOW_DEBUG_POPUP = false;
    public static boolean TEST_ADMOB_BANNER = false;

    public static boolean USE_SERVER_CALLBACK = true;
    public static boolean USE_WINS = false;
    public static boolean ADS_NETWORK_WAIT = false;
    public static int PREPARE_ONE_WAIT = 500;
    public static int PREPARE_MAX_WAIT_ADMOB = 5000;
    public static int PREPARE_MAX_WAIT_UNITY = 5000;
    public static int PREPARE_MAX_WAIT_VUNGLE = 5000;
    public static int PREPARE_MAX_WAIT_GS = 2000;
    public static int FIRST_AUCTION_TIMEOUT = 10;
    public static int ONE_ITEM_AUCTION = 1;
    public static int BID_INTERSTITIAL_ADMOB = 100;
    public static int BID_NATIVE_ADMOB = 100;
    public static int BID_INTERSTITIAL_FB = 100;
    public static int BID_NATIVE_FB = 100;

    public static boolean CACHE_ENABLED = true;
    public static boolean CACHE_INTER_ENABLED = true;
    public static int MAX_CACHE_TIME = 3600;
    public static int MAX_FAILED_TIME = 60;
    public static int MAX_INTER_CACHE_TIME = 3600;
    public static int MAX_INTER_FAILED_TIME = 60;
    public static int MAX_GS_CACHE_TIME = 3600;
    public static boolean CACHE_ZIPS = true;

    public static int CONFIRM_TIMEOUT = 10;
    public static int CONFIRM_INC = 2;
    public static int CONFIRM_MAX_QUEUE = 100;

    /**
     * The final fields below cannot be overridden. GS_TIMER_USED, GS_TOTAL_MAX_SHOW and
     * PREROLL_ENABLED in this group are overridable.
     */
    public static final int GS_REQUEST_CODE = 1;
    public static final int GS_REQUEST_CODE_PREROLL = 2;
    public static final String GS_BIDDER_TYPE = "GI";
    public static final String GS_TIMER_PLACEMENT = "gi_video";
    public static boolean GS_TIMER_USED = true;
    public static int GS_TOTAL_MAX_SHOW = 100;
    public static boolean PREROLL_ENABLED = true;
    public static final String SHARED_FILE = "gsads";

    static {
        // Runs at class load so no endpoint field is ever null. With an empty base, GS_BID_URL is
        // just "gs/bid?".
        SetBaseURL("");
    }

    public static void SetBaseURL(String theURL) {
        BASE_URL = theURL;
        GS_SETTINGS_URL = theURL + "settings?";
        CONFIRM_URL = theURL + "confirm?";
        GS_BID_URL = theURL + "gs/bid?";
        GS_VIDEO_URL = theURL + "gs/video?";
        UNITY_BID_URL = theURL + "bid/unity?";
        VUNGLE_BID_URL = theURL + "bid/vungle?";
        ADMOB_BID_URL = theURL + "bid/admob?";
        FACEBOOK_BID_URL = theURL + "bid/facebook?";
        PAY_VALIDATE_URL = theURL + "pay/validate?";
    }

    public static void LoadOverrides(JSONObject theSettings) {
        // optJSONObject yields null both when the key is absent and when its value is not an
        // object. In either case no field changes.
        JSONObject o = theSettings.optJSONObject("ads_overrides");

        if (o == null)
            return;

        // Each opt call passes the current value as its fallback, so a missing key, or a value
        // that cannot be read as the field's type, leaves that field unchanged.
        BANNER_PROVIDER = o.optString("BANNER_PROVIDER", BANNER_PROVIDER);
        BANNER_SIZE_LANDSCAPE_BIG = o.optString("BANNER_SIZE_LANDSCAPE_BIG", BANNER_SIZE_LANDSCAPE_BIG);
        BANNER_SIZE_LANDSCAPE_SMALL = o.optString("BANNER_SIZE_LANDSCAPE_SMALL", BANNER_SIZE_LANDSCAPE_SMALL);
        BANNER_SIZE_PORTRAIT_BIG = o.optString("BANNER_SIZE_PORTRAIT_BIG", BANNER_SIZE_PORTRAIT_BIG);
        BANNER_SIZE_PORTRAIT_SMALL = o.optString("BANNER_SIZE_PORTRAIT_SMALL", BANNER_SIZE_PORTRAIT_SMALL);
        BIG_SCREEN_DP = o.optInt("BIG_SCREEN_DP", BIG_SCREEN_DP);
        ADS_DEFAULT_INTERSTITIAL = o.optString("ADS_DEFAULT_INTERSTITIAL", ADS_DEFAULT_INTERSTITIAL);
        // The text is split on commas and the entries are kept exactly as written, with no
        // trimming. For example, "UNITY,VUNGLE" gives [UNITY, VUNGLE], and an empty string gives a
        // list holding one empty entry.
        if (o.has("DISABLE_FAILED_INTEGRATION"))
            DISABLE_FAILED_INTEGRATION = new LinkedList<>(Arrays.asList(o.optString("DISABLE_FAILED_INTEGRATION").split(",")));
        SHOW_DEBUG_POPUP = o.optBoolean("SHOW_DEBUG_POPUP", SHOW_DEBUG_POPUP);
        TEST_ADMOB_BANNER = o.optBoolean("TEST_ADMOB_BANNER", TEST_ADMOB_BANNER);
        USE_SERVER_CALLBACK = o.optBoolean("USE_SERVER_CALLBACK", USE_SERVER_CALLBACK);
        USE_WINS = o.optBoolean("USE_WINS", USE_WINS);
        ADS_NETWORK_WAIT = o.optBoolean("ADS_NETWORK_WAIT", ADS_NETWORK_WAIT);
        PREPARE_ONE_WAIT = o.optInt("PREPARE_ONE_WAIT", PREPARE_ONE_WAIT);
        PREPARE_MAX_WAIT_ADMOB = o.optInt("PREPARE_MAX_WAIT_ADMOB", PREPARE_MAX_WAIT_ADMOB);
        PREPARE_MAX_WAIT_UNITY = o.optInt("PREPARE_MAX_WAIT_UNITY", PREPARE_MAX_WAIT_UNITY);
        PREPARE_MAX_WAIT_VUNGLE = o.optInt("PREPARE_MAX_WAIT_VUNGLE", PREPARE_MAX_WAIT_VUNGLE);
        PREPARE_MAX_WAIT_GS = o.optInt("PREPARE_MAX_WAIT_GS", PREPARE_MAX_WAIT_GS);
        FIRST_AUCTION_TIMEOUT = o.optInt("FIRST_AUCTION_TIMEOUT", FIRST_AUCTION_TIMEOUT);
        ONE_ITEM_AUCTION = o.optInt("ONE_ITEM_AUCTION", ONE_ITEM_AUCTION);
        BID_INTERSTITIAL_ADMOB = o.optInt("BID_INTERSTITIAL_ADMOB", BID_INTERSTITIAL_ADMOB);
        BID_NATIVE_ADMOB = o.optInt("BID_NATIVE_ADMOB", BID_NATIVE_ADMOB);
        BID_INTERSTITIAL_FB = o.optInt("BID_INTERSTITIAL_FB", BID_INTERSTITIAL_FB);
        BID_NATIVE_FB = o.optInt("BID_NATIVE_FB", BID_NATIVE_FB);
        CACHE_ENABLED = o.optBoolean("CACHE_ENABLED", CACHE_ENABLED);
        CACHE_INTER_ENABLED = o.optBoolean("CACHE_INTER_ENABLED", CACHE_INTER_ENABLED);
        MAX_CACHE_TIME = o.optInt("MAX_CACHE_TIME", MAX_CACHE_TIME);
        MAX_FAILED_TIME = o.optInt("MAX_FAILED_TIME", MAX_FAILED_TIME);
        MAX_INTER_CACHE_TIME = o.optInt("MAX_INTER_CACHE_TIME", MAX_INTER_CACHE_TIME);
        MAX_INTER_FAILED_TIME = o.optInt("MAX_INTER_FAILED_TIME", MAX_INTER_FAILED_TIME);
        MAX_GS_CACHE_TIME = o.optInt("MAX_GS_CACHE_TIME", MAX_GS_CACHE_TIME);
        CACHE_ZIPS = o.optBoolean("CACHE_ZIPS", CACHE_ZIPS);
        CONFIRM_TIMEOUT = o.optInt("CONFIRM_TIMEOUT", CONFIRM_TIMEOUT);
        CONFIRM_INC = o.optInt("CONFIRM_INC", CONFIRM_INC);
        CONFIRM_MAX_QUEUE = o.optInt("CONFIRM_MAX_QUEUE", CONFIRM_MAX_QUEUE);
        GS_TIMER_USED = o.optBoolean("GS_TIMER_USED", GS_TIMER_USED);
        GS_TOTAL_MAX_SHOW = o.optInt("GS_TOTAL_MAX_SHOW", GS_TOTAL_MAX_SHOW);
        PREROLL_ENABLED = o.optBoolean("PREROLL_ENABLED", PREROLL_ENABLED);
    }
}
