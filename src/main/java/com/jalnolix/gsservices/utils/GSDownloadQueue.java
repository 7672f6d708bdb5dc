package com.jalnolix.gsservices.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads files one after another on a background thread. A file is written under a temporary
 * name and moved into place only when complete.
 */
public class GSDownloadQueue {
    private final ExecutorService mQueue = Executors.newSingleThreadExecutor();

    public void AddItemToDownload(final String theURL, final String theFilePath, final GSDownloadQueueListener theListener) {
        GSLogger.d("GSDownloadQueue: queued " + theURL + " -> " + theFilePath);

        mQueue.execute(() -> {
            File target = new File(theFilePath);
            File partial = new File(theFilePath + ".part");

            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(theURL).openConnection();

                try {
                    int code = connection.getResponseCode();

                    if (code < 200 || code > 299)
                        throw new java.io.IOException("HTTP " + code);

                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                        byte[] buffer = new byte[8192];
                        int read;

                        while ((read = in.read(buffer)) != -1)
                            out.write(buffer, 0, read);
                    }
                } finally {
                    connection.disconnect();
                }

                if (!partial.renameTo(target))
                    throw new java.io.IOException("cannot move download to " + theFilePath);
            } catch (Exception e) {
                partial.delete();
                GSLogger.w("GSDownloadQueue: " + theURL + " failed: " + e);
                theListener.ItemFailed(e.toString());
                return;
            }

            GSLogger.d("GSDownloadQueue: downloaded " + theURL);
            theListener.ItemDownloaded();
        });
    }
}
