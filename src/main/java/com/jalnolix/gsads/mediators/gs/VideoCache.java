/*
 * Downloads the video and end-card zip for a bid request, keeps them on disk, and tracks every
 * file it creates so it can delete them later. requestVideo is the entry point: it sets the
 * Context that getCacheDir needs and reloads the tracked file list and the saved server response
 * with its timestamp. It then either reuses that response or asks the video server, and
 * downloadAssets fetches or reuses the zip and the mp4 and unzips the zip into a folder named by
 * the final id. The list, response and timestamp are kept in three files in the app cache
 * directory, so they survive restarts, and failures clear tracked files and reset the saved
 * response.
 */
package com.jalnolix.gsads.mediators.gs;

import android.content.Context;

import com.jalnolix.gsads.RequestCallback;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.settings.GSSettings;
import com.jalnolix.gsservices.utils.GSAsync;
import com.jalnolix.gsservices.utils.GSHTTPHelper;
import com.jalnolix.gsservices.utils.GSHTTPListener;
import com.jalnolix.gsservices.utils.GSLogger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

public class VideoCache {
	private String videoUrl;
	private String finalUrl;
	private String videoId;
	private String finalId;
	private String requestId;
	/**
	 * Holds the files and directories this class created, in creation order; clearCache deletes
	 * them newest first and writeCacheList saves them one path per line.
	 */
	private List<File> cachedFiles;
	private Context context;
	private GSIntegration integration;
	/**
	 * Holds the raw JSON of the last video response and the ms time it was stored. resetCache sets
	 * them to "" and 0, and null means nothing has been loaded.
	 */
	private String cacheData;
	private Long cacheTimestamp;

	public VideoCache(GSIntegration theIntegration) {
		integration = theIntegration;
		cachedFiles = new LinkedList<File>();
		cacheData = null;
		cacheTimestamp = null;
	}

	public String getVideoId() {
		return videoId;
	}

	/**
	 * The age is in seconds: a timestamp stored 600,000 ms ago gives 600, which is compared with
	 * MAX_GS_CACHE_TIME. A reset cache, with timestamp 0, is far too old and returns false. Once
	 * the data is present and young enough, the file and JSON checks below only change what is
	 * logged, not the result.
	 */
	public boolean isCacheValid() {
		if (cacheData != null && cacheTimestamp != null) {
			long aDiff = (Calendar.getInstance().getTimeInMillis() - cacheTimestamp) / 1000;

			if (aDiff > AdsSettings.MAX_GS_CACHE_TIME) {
				return false;
			}

			try {
				JSONObject aData = new JSONObject(cacheData);
				String aFinalId = aData.getString("final_id");
				String aVideoId = aData.getString("video_id");
				String aCacheDir = getCacheDir();
				String aZipName = aCacheDir + "/" + aFinalId + ".zip";
				String aVideoName = aCacheDir + "/" + aVideoId + ".mp4";
				File aZipFile = new File(aZipName);
				File aVideoFile = new File(aVideoName);

				if (!aZipFile.exists() || !aVideoFile.exists()) {
					return true;
				}

				GSLogger.d("Using GI cache");

				return true;
			} catch (Exception e) {
				GSLogger.d("Cache broken, cant parse json: " + e.getMessage());
			}

			return true;
		}
		return false;
	}

	public void readCacheData() {
		// In test mode nothing is loaded from disk, so a new instance starts with null data and
		// always asks the server.
		if (GSSettings.TEST_VIDEOS) {
			return;
		}

		try {
			File aDataFile = new File(getCacheDir(), "gsadscache_data1.txt");
			BufferedReader aDataReader = new BufferedReader(new FileReader(aDataFile));
			String line;
			String aData = "";

			while ((line = aDataReader.readLine()) != null) {
				aData += line;
			}
			GSLogger.d("Readed cache data: " + aData);
			aDataReader.close();

			cacheData = aData;


			File aTimestampFile = new File(getCacheDir(), "gsadscache_data2.txt");
			BufferedReader aTimestampReader = new BufferedReader(new FileReader(aTimestampFile));
			String aTimestampLine;
			String aTimestamp = "";

			while ((aTimestampLine = aTimestampReader.readLine()) != null) {
				aTimestamp += aTimestampLine;
			}
			aTimestampReader.close();
			// Empty or non-numeric text throws here after cacheData was already set, leaving
			// cacheTimestamp null, so isCacheValid returns false.
			cacheTimestamp = Long.parseLong(aTimestamp);
			GSLogger.d("Readed cache ts: " + cacheTimestamp);
		} catch (Exception e) {
			GSLogger.d("Failed to read cache list: " + e.getMessage());
		}
	}

	public void readCacheList() {
		try {
			File f = new File(getCacheDir(), "gsadscache.txt");
			BufferedReader br = new BufferedReader(new FileReader(f));
			String line;

			// Each line is one absolute path. The file holds the whole list, so it replaces the
			// current one.
			cachedFiles = new LinkedList<File>();
			while ((line = br.readLine()) != null) {
				File aFile = new File(line);
				cachedFiles.add(aFile);
			}
			GSLogger.d("Readed cache file: " + cachedFiles.size());
			br.close();
		} catch (Exception e) {
			GSLogger.d("Failed to read cache list: " + e.getMessage());
		}
	}

	/**
	 * Both files are overwritten, not appended; readCacheData concatenates their lines back.
	 */
	public void writeCacheData() {
		try {
			File aDataFile = new File(getCacheDir(), "gsadscache_data1.txt");
			PrintWriter aDataWriter = new PrintWriter(new FileOutputStream(aDataFile, false));
			aDataWriter.print(cacheData);
			GSLogger.d("Written cache data: " + cacheData.length());
			aDataWriter.close();

			File aTimestampFile = new File(getCacheDir(), "gsadscache_data2.txt");
			PrintWriter aTimestampWriter = new PrintWriter(new FileOutputStream(aTimestampFile, false));
			aTimestampWriter.print(cacheTimestamp);
			GSLogger.d("Written cache ts: " + cacheTimestamp);
			aTimestampWriter.close();
		} catch (Exception e) {
			GSLogger.d("Failed to write cache data: " + e.getMessage());
		}
	}

	public void writeCacheList() {
		try {
			File f = new File(getCacheDir(), "gsadscache.txt");
			PrintWriter aListWriter = new PrintWriter(new FileOutputStream(f, false));

			for (File a : cachedFiles) {
				aListWriter.println(a.getAbsolutePath());
			}
			GSLogger.d("Written cache file: " + cachedFiles.size());
			aListWriter.close();
		} catch (Exception e) {
			GSLogger.d("Failed to write cache list: " + e.getMessage());
		}
	}

	private String getCacheDir() {
		// Needs context, so it works only after requestVideo has set it. The canonical form is
		// preferred so the prefix tests in isInCacheDir and unzip compare like with like.
		String res = context.getCacheDir().getAbsolutePath();

		try {
			res = context.getCacheDir().getCanonicalPath();
		} catch (Exception e) {
			GSLogger.d("GetRootCacheDir: excption when calculating canonical root cache dir: " + e.getMessage());
		}

		return res;
	}

	/**
	 * theDirectory must be canonical and end with a separator for the prefix check to hold. Errors
	 * inside the loop, including that check, are logged and rethrown, so the caller does not
	 * report a partial end card as ready.
	 */
	public void unzip(String theZipFile, String theDirectory) throws IOException {
		// The target directory is tracked before its contents, so the reversed order in clearCache
		// deletes files before their folder.
		cachedFiles.add(new File(theDirectory));

		int aCount = 0;
		ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(theZipFile)));
		try {
			ZipEntry ze;
			int aWrittenCount;
			byte[] buffer = new byte[8192];
			while ((ze = zis.getNextEntry()) != null) {
				File file = new File(theDirectory, ze.getName());
				File dir = ze.isDirectory() ? file : file.getParentFile();

				String aCanonicalPath = file.getCanonicalPath();
				// An entry whose canonical path leaves the target aborts extraction; for example
				// "../x" under ".../cache/f1/" resolves to ".../cache/x", which lacks the prefix.
				if (!aCanonicalPath.startsWith(theDirectory)) {
					throw new SecurityException("File '" + theDirectory + "' doesn't match a canonical path: " + file.getCanonicalPath());
				}

				// Missing parent folders are created for each entry, and a folder that cannot be
				// created throws.
				if (!dir.isDirectory() && !dir.mkdirs())
					throw new FileNotFoundException("Can't create needed dir " + dir.getAbsolutePath());
				if (ze.isDirectory()) {
					cachedFiles.add(dir);
					continue;
				}
				cachedFiles.add(file);

				FileOutputStream fout = new FileOutputStream(file);
				aWrittenCount = 0;
				try {
					int n;
					while ((n = zis.read(buffer)) != -1) {
						fout.write(buffer, 0, n);
						aCount += n;
						aWrittenCount += n;
					}
				} finally {
					fout.close();
				}

				GSLogger.d("Extracted: " + ze.getName() + " / " + aWrittenCount);
			}
		} catch (Exception e) {
			GSLogger.w("Exception while extracting zip: " + e.getMessage());
			throw e;
		} finally {
			zis.close();
		}
		// The first division is integer division down to whole KB, then it divides into MB and
		// rounds to two decimals; for example 1,572,864 bytes gives 1536 KB and 1.5 MB.
		double aMB = Math.round(aCount / 1024 / 1024.0 * 100.0) / 100.0;
		GSLogger.d("Unzipped size: " + aMB + " MB");
	}

	public String getFinalId() {
		return finalId;
	}

	public String getRequestId() {
		return requestId;
	}

	/**
	 * The order matters: context must be set before readCacheList, readCacheData and isCacheValid,
	 * because they resolve paths through getCacheDir.
	 */
	public void requestVideo(Context theContext, String theReqID, final RequestCallback callback) {
		GSLogger.d("Requesting video with request: " + theReqID);
		requestId = theReqID;
		context = theContext;
		readCacheList();
		readCacheData();

		if (isCacheValid()) {
			// A saved response is reused on a background thread, parsing the same fields as a
			// fresh server response.
			new GSAsync(new Runnable() {
				public void run() {
					try {
						JSONObject aDictionary = new JSONObject(cacheData);

						if (GSSettings.TEST_VIDEOS) {
							videoUrl = GSSettings.TEST_VIDEOS_URL + ".mp4";
							finalUrl = GSSettings.TEST_VIDEOS_URL + ".zip";
						} else {
							videoUrl = aDictionary.getString("video");
							finalUrl = aDictionary.getString("final");
						}
						videoId = aDictionary.getString("video_id");
						finalId = aDictionary.getString("final_id");
						GSLogger.d("GI inhouse Ids: " + videoId + " / " + finalId + " video url: " + videoUrl + " with final: " + finalUrl);

						downloadAssets(callback);
					} catch (Exception e) {
						clearCache();
						resetCache();
						callback.OnRequestFailed(e.getMessage());
					}
				}
			});
			return;
		}

		String aURL = AdsSettings.GS_VIDEO_URL
			+ "app=" + integration.getAppKey()
			+ "&req_id=" + theReqID
			+ "&w=" + context.getResources().getDisplayMetrics().widthPixels
			+ "&h=" + context.getResources().getDisplayMetrics().heightPixels
			+ "&p=gp";

		GSLogger.d("URL for video: " + aURL);

		GSHTTPHelper aHelper = new GSHTTPHelper(aURL);
		aHelper.MakeRequest(true, new GSHTTPListener() {
			@Override
			public void OnSuccess(final String theResult) {
				try {
					JSONObject aDictionary = new JSONObject(theResult);

					if (GSSettings.TEST_VIDEOS) {
						videoUrl = GSSettings.TEST_VIDEOS_URL + ".mp4";
						finalUrl = GSSettings.TEST_VIDEOS_URL + ".zip";
					} else {
						videoUrl = aDictionary.getString("video");
						finalUrl = aDictionary.getString("final");
					}
					videoId = aDictionary.getString("video_id");
					finalId = aDictionary.getString("final_id");
					GSLogger.d("GI inhouse Ids: " + videoId + " / " + finalId + " video url: " + videoUrl + " with final: " + finalUrl);

					downloadAssets(callback);

					// The response and time are stored after downloadAssets returns, so a later
					// requestVideo within MAX_GS_CACHE_TIME reuses these ids instead of calling
					// the server.
					cacheData = theResult;
					cacheTimestamp = Calendar.getInstance().getTimeInMillis();
					writeCacheData();
				} catch (Exception e) {
					clearCache();
					resetCache();
					callback.OnRequestFailed(e.getMessage());
				}
			}

			@Override
			public void OnError(String theReason) {
				clearCache();
				resetCache();
				callback.OnRequestFailed(theReason);
			}
		});
	}

	public void downloadAssets(final RequestCallback theListener) {
		GSLogger.d("Downloading endcard: " + finalUrl);

		String aCacheDir = getCacheDir();
		// Downloads go to .tmp names and are renamed afterwards, so a file under the final name
		// exists only after its download has completed, which the reuse check below depends on.
		String aZipName = aCacheDir + "/" + finalId + ".zip.tmp";
		String aZipNameNorm = aCacheDir + "/" + finalId + ".zip";
		String aVideoName = aCacheDir + "/" + videoId + ".mp4.tmp";
		String aVideoNameNorm = aCacheDir + "/" + videoId + ".mp4";
		File aZipFile = new File(aZipNameNorm);
		File aVideoFile = new File(aVideoNameNorm);

		// The ids come from server JSON, so each derived path must canonically stay under the
		// cache directory; for example a finalId of "../x" fails here.
		if (!isInCacheDir(aZipFile) || !isInCacheDir(aVideoFile)
				|| !isInCacheDir(new File(aZipName)) || !isInCacheDir(new File(aVideoName))
				|| !isInCacheDir(new File(aCacheDir + "/" + finalId))) {
			GSLogger.d("Asset ids point outside of cache dir");
			theListener.OnRequestFailed("Invalid asset id");
			return;
		}

		// Reuse needs CACHE_ZIPS and both final files; the zip is extracted again, and if that
		// fails the code falls through to a full download.
		if (aZipFile.exists() && AdsSettings.CACHE_ZIPS && aVideoFile.exists()) {
			try {
				GSLogger.d("!!! Using cached zip");
				unzip(aZipNameNorm, getCacheDir() + "/" + finalId + "/");
				theListener.OnRequestCompleted();
				return;
			} catch (Exception e) {
				GSLogger.w("Failed to use cached zip: " + e.getMessage());
			}
		}

		// Deletes every tracked file, including any earlier zip and video, before new ones are
		// fetched.
		clearCache();

		try {
			GSLogger.d("!!! Downloading final pack");
			if (!downloadFile(finalUrl, aZipName)) {
				GSLogger.d("Failed to download final");
				theListener.OnRequestFailed("Failed to download final");
				return;
			}

			File aTempFile = new File(aZipName);
			File aFinalFile = new File(aZipNameNorm);
			aTempFile.renameTo(aFinalFile);

			unzip(aZipNameNorm, getCacheDir() + "/" + finalId + "/");

			// Without CACHE_ZIPS the zip is deleted after extraction, so the reuse branch never
			// finds it; otherwise it is tracked so clearCache can remove it.
			if (!AdsSettings.CACHE_ZIPS) {
				File aFile = new File(aZipNameNorm);
				if (aFile.exists()) {
					boolean aResult = aFile.delete();
					GSLogger.d("Deleted cache file: " + aResult);
				}
			} else {
				cachedFiles.add(new File(aZipNameNorm));
			}

			if (!downloadFile(videoUrl, aVideoName)) {
				GSLogger.d("Failed to download video");
				theListener.OnRequestFailed("Failed to download video");
				return;
			}

			File aTempVideoFile = new File(aVideoName);
			File aFinalVideoFile = new File(aVideoNameNorm);
			aTempVideoFile.renameTo(aFinalVideoFile);
			cachedFiles.add(new File(aVideoNameNorm));

			GSLogger.d("Download finished");

			// The list is saved only after both downloads succeed.
			writeCacheList();

			theListener.OnRequestCompleted();
		} catch (Exception e) {
			theListener.OnRequestFailed(e.getMessage());
		}
	}

	private boolean isInCacheDir(File theFile) {
		try {
			// The separator is appended, so a sibling such as "cache2" and the cache directory
			// itself both fail the prefix test.
			return theFile.getCanonicalPath().startsWith(getCacheDir() + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	void resetCache() {
		// Saving "" with timestamp 0 means the next readCacheData loads them and isCacheValid
		// rejects them by age.
		cacheTimestamp = 0L;
		cacheData = "";
		writeCacheData();
	}

	/**
	 * Returns true only after the whole body has been copied. An HTTP error status makes
	 * getInputStream throw, so any failure returns false and can leave a partial file at theFile.
	 */
	public boolean downloadFile(String theURL, String theFile) {
		GSLogger.d("Downloading: " + theURL);
		HttpURLConnection urlConnection = null;
		OutputStream output = null;

		try {
			URL url = new URL(theURL);
			urlConnection = (HttpURLConnection) url.openConnection();

			InputStream in = new BufferedInputStream(urlConnection.getInputStream());
			output = new FileOutputStream(new File(theFile));
			byte data[] = new byte[8192];
			int count;
			int aCount = 0;

			while ((count = in.read(data)) != -1) {
				output.write(data, 0, count);
				aCount += count;
			}
			double aMB = Math.round(aCount / 1024 / 1024.0 * 100.0) / 100.0;
			GSLogger.d("Downloaded url: " + aMB + " MB");

			output.close();
			return true;
		} catch (Exception e) {
			if (output != null) {
				try {
					output.close();
				} catch (IOException e2) {
				}
			}
			GSLogger.d("Failed to download " + theURL + ":");
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return false;
	}

	void clearCache() {
		int aFilesCleared = 0;
		int aDirsCleared = 0;
		// Newest first: unzip tracks a directory before the files in it, so they go before it.
		Collections.reverse(cachedFiles);
		for (File a : cachedFiles) {
			if (a.isDirectory()) {
				++aDirsCleared;
			} else {
				++aFilesCleared;
			}

			// Failures are only logged, and the list is replaced anyway, so those entries are no
			// longer tracked.
			if (!a.delete()) {
				GSLogger.d("Failed to remove: " + a.getAbsolutePath());
			}
		}
		cachedFiles = new LinkedList<File>();
		GSLogger.d("Cleared cache, removed " + aFilesCleared + " files and " + aDirsCleared + " dirs");
		// Writing the now empty list keeps a later readCacheList from bringing back the deleted
		// paths.
		writeCacheList();
	}
}
