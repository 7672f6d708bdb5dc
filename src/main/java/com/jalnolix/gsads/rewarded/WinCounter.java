/*
 * Keeps a per-placement count of auction wins for one day in the ads shared preferences file, with
 * the day number supplied by subclasses through currentDay(). loadWins restores the count and
 * zeroes it when the stored day is not today, recordWin increments it and saves it, and storage
 * errors are logged instead of thrown.
 */
package com.jalnolix.gsads.rewarded;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.utils.GSLogger;

public abstract class WinCounter implements Bidder {

	private String placementId;
	private int wins;
	private int winDay;

	public WinCounter(String theID) {
		placementId = theID;
	}

	public synchronized void loadWins(Context theContext) {
		try {
			SharedPreferences lvPrefs = theContext.getSharedPreferences(AdsSettings.SHARED_FILE,
					Context.MODE_PRIVATE);

			// Keys are prefixed with placementId so each placement has its own pair of entries;
			// absent keys read as 0.
			wins = lvPrefs.getInt(placementId + "gi_wins", 0);
			winDay = lvPrefs.getInt(placementId + "gi_wins_day", 0);

			// For example, a stored day of 5 read when currentDay() is 6 gives wins 0 and winDay
			// 6, held in memory until the next saveWins.
			if (winDay != currentDay()) {
				wins = 0;
				winDay = currentDay();
			}
		} catch (Exception Ex) {
			GSLogger.w("Failed to load wins: " + Ex.getMessage());
		}
	}

	public void recordWin(Context theContext) {
		++wins;

		try {
			saveWins(theContext);
		} catch (Exception Ex) {
			GSLogger.w("Failed OnWon: " + Ex.getMessage());
		}
	}

	public synchronized void saveWins(Context theContext) {
		try {
			SharedPreferences lvPrefs = theContext.getSharedPreferences(AdsSettings.SHARED_FILE,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor lvEditor = lvPrefs.edit();

			lvEditor.putInt(placementId + "gi_wins", wins);
			lvEditor.putInt(placementId + "gi_wins_day", winDay);
			lvEditor.commit();
		} catch (Exception Ex) {
			GSLogger.w("Failed to save wins: " + Ex.getMessage());
		}
	}

	public int getWins() {
		return wins;
	}

	public abstract int currentDay();
}
