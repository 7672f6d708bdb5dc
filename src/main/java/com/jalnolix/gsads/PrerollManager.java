/*
 * Keeps one preroll video in the app cache directory and plays it in the in-house ad activity. The
 * cached file's name is persisted in gsadscache_preroll.txt, restored by the constructor and
 * rewritten after each successful download; updatePreroll compares it with the last segment of
 * prerollURL to decide whether to fetch again. setPrerollURL must come before updatePreroll or
 * refreshPreroll can download anything. showPreroll launches the activity for a result, and
 * onActivityResult reports the outcome to the listener it stored.
 */
package com.jalnolix.gsads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.jalnolix.gsads.mediators.gs.GSInhouseActivity;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.utils.GSDownloadQueueListener;
import com.jalnolix.gsservices.utils.GSLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintWriter;

public class PrerollManager {

    private GSAds ads;
    private PrerollListener listener;
    private Context context;
    private String prerollURL;
    /**
     * Bare file name inside the cache directory, not a full path; null until a cache list is read
     * or a download finishes.
     */
    private String cachedFileName;

    public PrerollManager(GSAds theAds, Context theContext) {
        ads = theAds;
        context = theContext;

        loadCacheList();
    }

    /**
     * A preroll counts only when the feature flag is on, a name is known, and that file exists
     * with a nonzero length, so an empty file triggers a new download.
     */
    public boolean hasCachedPreroll() {
        if (!AdsSettings.PREROLL_ENABLED)
            return false;

        if (cachedFileName == null) return false;
        if (cachedFileName.equals("")) return false;

        File cache = new File(context.getCacheDir().getAbsolutePath(), cachedFileName);
        if (cache.exists()) {
            if (cache.length() > 0) return true;
        }
        return false;
    }

    /**
     * Lines are joined with no separator; saveCacheList writes one line, so the result is the file
     * name. A missing list file is logged and leaves cachedFileName unchanged.
     */
    public void loadCacheList() {
        try {
            File cache = new File(context.getCacheDir().getAbsolutePath(), "gsadscache_preroll.txt");
            BufferedReader reader = new BufferedReader(new FileReader(cache));
            String line = "";
            String result = "";
            while (true) {
                line = reader.readLine();
                if (line == null) break;
                result += line;
            }

            GSLogger.d("Readed preroll cache data: " + result);
            reader.close();

            cachedFileName = result;
        }
        catch (Exception e) {
            GSLogger.d("Failed to read cache list: "+ e.getMessage());
        }
    }

    public void refreshPreroll() {
        updatePreroll();
    }

    public void saveCacheList() {
        try {
            File cache = new File(context.getCacheDir().getAbsolutePath(), "gsadscache_preroll.txt");
            // Opening with append false replaces the previous name rather than adding to it.
            PrintWriter writer = new PrintWriter(new FileOutputStream(cache, false));
            writer.println(cachedFileName);
            GSLogger.d("Written preroll cache file: " + cachedFileName);

            writer.close();
        } catch (Exception e) {
            GSLogger.d("Failed to write cache list: "+ e.getMessage());
        }
    }

    public void downloadPreroll() {

        GSLogger.d("Downloading new preroll from: "+ prerollURL);
        // The local file is named after the URL's last segment, so two URLs ending in the same
        // name share one cache file.
        File cachedMedia = new File(context.getCacheDir().getAbsolutePath(), fileNameFromURL(prerollURL));

        ads.GetDownloadQueue().AddItemToDownload(prerollURL, cachedMedia.getAbsolutePath(), new GSDownloadQueueListener() {
            @Override
            public void ItemDownloaded() {
                GSLogger.d("Preroll downloaded");
                // delete old preroll, unless it is the file just downloaded. The name is that of the
                // file fetched, even if a settings update changed prerollURL since.
                if (cachedFileName != null && !cachedFileName.equals(cachedMedia.getName())) {
                    File old = new File(context.getCacheDir().getAbsolutePath(), cachedFileName);
                    if (old.delete()) {
                        GSLogger.d("Deleted old preroll: " + old.getAbsolutePath());
                    } else {
                        GSLogger.d("Failed to remove old preroll: " + old.getAbsolutePath());
                    }
                }

                // The name changes only on success, so a failed download leaves the previous
                // preroll in use.
                cachedFileName = cachedMedia.getName();

                saveCacheList();
            }

            @Override
            public void ItemFailed(String theReason) {
                GSLogger.d("Preroll failed to download: "+ theReason);
            }
        });
    }

    public String getPrerollPath() {
        if (hasCachedPreroll()) {
            File cache = new File(context.getCacheDir().getAbsolutePath(), cachedFileName);
            return cache.getAbsolutePath();
        }
        else return "";
    }

    public void setPrerollURL(String thePrerollURL) {
        prerollURL = thePrerollURL;
    }

    public void updatePreroll() {

        if (prerollURL == null || prerollURL.equals("")) return;
        String fileName = fileNameFromURL(prerollURL);
        // download only when the cached file is missing, empty or from another URL
        if (cachedFileName != null && cachedFileName.equals(fileName) && hasCachedPreroll())
            return;
        else {
            downloadPreroll();
        }
    }

    /**
     * Splits on "/" and takes the last piece: "a/b/intro.mp4" gives "intro.mp4", and since split
     * drops trailing empty pieces, "a/b/" gives "b".
     */
    public String fileNameFromURL(String theURL) {
        String[] segments = theURL.split("\\/");
        return segments[segments.length-1];
    }

    public void showPreroll(Activity theActivity, PrerollListener theListener) {
        listener = theListener;

        Intent intent = new Intent(context, GSInhouseActivity.class);
        // With no usable cache this passes an empty path.
        intent.putExtra("gs_video_url", getPrerollPath());
        intent.putExtra("gs_ad_mode", 1);

        theActivity.startActivityForResult(intent, AdsSettings.GS_REQUEST_CODE_PREROLL);
        // Reported as started right after the launch request, before the activity runs.
        listener.PrerollStarted();
    }

    public void onActivityResult(int theRequestCode, int theResultCode, Intent theData) {
        // Results for other request codes are ignored, so every activity result can be forwarded
        // here.
        if (theRequestCode != AdsSettings.GS_REQUEST_CODE_PREROLL || ads == null) return;

        if (theResultCode == Activity.RESULT_OK) {
            GSLogger.d("Result code is OK, getting data");
            // The cached file name, not the URL, identifies the shown preroll to GSAds.
            ads.ShownPreroll(cachedFileName);
            listener.PrerollEnded();
        }
        else {
            GSLogger.d("Result code is non-ok: "+ theResultCode +" so video failed");
            listener.PrerollFailed();
        }
    }

}
