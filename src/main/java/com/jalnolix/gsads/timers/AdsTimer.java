/*
 * Limits how often each ad placement may show. Each Placement has a list of delays in seconds: the
 * delay at index viewCount must pass since the last show, and once every delay is used the
 * placement waits until resetPeriod after the period's first show, when the counters restart. A
 * placement may name a timer group, another placement whose wait, rules and count limit also bind
 * it and which counts the same shows. Counters are saved to a JSON file in the cache directory on
 * each show and read back by PlacementsRegistered, which fills only placements already registered,
 * so registration must come first.
 */
package com.jalnolix.gsads.timers;

import android.content.Context;

import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsservices.settings.GSSettings;
import com.jalnolix.gsservices.utils.GSLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdsTimer {
	private GSAds ads;
	private Map<String, Placement> placements;
	private long resetPeriod;
	/**
	 * Once set through SetTimerSettings, this replaces the "timers" setting unless
	 * block_timer_settings is non-zero.
	 */
	private JSONObject settingsOverride;
	
	/**
	 * GAMEPLAY_SMALL delays in seconds, indexed by viewCount: the first two shows need no wait,
	 * and the third needs 60 seconds after the second.
	 */
	private final int[] gameplayDelays = { 0, 0, 60, 0, 420, 0, 1680, 0, 5100, 0, 13560, 0, 33540, 0, 32040 };
	/**
	 * GS_INHOUSE delays: after the first show, each next show needs 3600, 7200 and then 10800
	 * seconds since the previous one.
	 */
	private final int[] inhouseDelays = { 0, 3600, 7200, 10800 };

	public AdsTimer(GSAds theAds) {
		ads = theAds;

		placements = new HashMap<String, Placement>();
		// In seconds, like GetTime(): 86400, one day.
		resetPeriod = 24 * 3600;
		settingsOverride = null;
	}

	private void loadPlacements(Context theContext)
	{
		try {
			File lvList = new File(theContext.getCacheDir().getAbsolutePath(), "gsads_timers.txt");

			BufferedReader lvBufRead = new BufferedReader(new FileReader(lvList));
			String lvText = "";
			String lvLine;

			while ((lvLine = lvBufRead.readLine()) != null)
				lvText = lvText + lvLine;

			GSLogger.d("Readed placements data: " + lvText);

			lvBufRead.close();

			JSONObject lvJSON = new JSONObject(lvText);
			JSONArray lvInventory = lvJSON.getJSONArray("placements");

			for (int i = 0; i < lvInventory.length(); i++) {
				JSONObject lvData = lvInventory.getJSONObject(i);

				String lvPlacementID = lvData.getString("id");
				// Saved entries for ids not yet registered are ignored, and the next save no
				// longer includes them.
				Placement lvPlace = GetPlacement(lvPlacementID);

				if (lvPlace != null)
				{
					lvPlace.viewCount = lvData.getInt("vc");
					lvPlace.firstWatchTime = lvData.getLong("fw");
					lvPlace.lastWatchTime = lvData.getLong("lw");
				}
			}
		} catch (Exception ex) {
			// A missing file, as before the first save, ends up here, and placements not yet read
			// keep their current counters.
			GSLogger.d("Failed to read cache list: " + ex.getMessage());
		}
	}

	private void savePlacements(Context theContext)
	{
		try {
			JSONObject lvPlacements = new JSONObject();
			JSONArray lvInventory = new JSONArray();

			for (Map.Entry<String, Placement> lvEntry : placements.entrySet()) {
				JSONObject lvData = new JSONObject();

				lvData.put("id", lvEntry.getValue().placementId);
				lvData.put("vc", lvEntry.getValue().viewCount);
				lvData.put("fw", lvEntry.getValue().firstWatchTime);
				lvData.put("lw", lvEntry.getValue().lastWatchTime);

				lvInventory.put(lvData);
			}

			lvPlacements.put("placements", lvInventory);

			GSLogger.d("Saving placements: " + lvPlacements.toString());

			File lvList = new File(theContext.getCacheDir().getAbsolutePath(), "gsads_timers.txt");
			// The false flag overwrites the file, so it always holds the full current map.
			PrintWriter lvPrint = new PrintWriter(new FileOutputStream(lvList, false));

			lvPrint.println(lvPlacements.toString());
			lvPrint.close();
		} catch (Exception ex) {
			GSLogger.d("Failed to save adstimers: " + ex.getMessage());
		}
	}

	public boolean CanShow(String theID)
	{
		// Showing needs both the rule checks, including the group's, and no remaining wait.
		if (!Qualify(theID))
			return false;
		
		if (GetTimeToNext(theID) > 0) {
			return false;
		}

		return true;
	}

	public void EnsurePlacement(String thePlacementID)
	{
		if (GetPlacement(thePlacementID) != null)
		{
			GSLogger.d("Placement already registered: " + thePlacementID);
		}
		else
		{
			// Groups named in the settings are registered here with the default gameplay delays,
			// which their own settings entry may then replace.
			RegisterPlacement(thePlacementID, AdPlacementStrategy.GAMEPLAY_SMALL, null);
		}
	}

	public Placement GetPlacement(String thePlacementID) {
		if (placements.containsKey(thePlacementID))
		{
			return placements.get(thePlacementID);
		}
		else
		{
			return null;
		}
	}

	public LinkedList<AdPlacementRule> GetPlacementRules(String thePlacementID) {
		LinkedList<AdPlacementRule> lvRules = new LinkedList<>();

		Placement lvPlacement = GetPlacement(thePlacementID);

		if (lvPlacement != null)
		{
			lvRules.addAll(lvPlacement.rules);
		}

		return lvRules;
	}

	public long GetTime() {
		return Calendar.getInstance().getTimeInMillis() / 1000;
	}

	public long GetTimeToNext(String theID)
	{
		Placement lvPlacement = GetPlacement(theID);

		if (lvPlacement != null)
		{
			long lvParentPeriod = 0;

			if (lvPlacement.timerGroup != null && !lvPlacement.timerGroup.isEmpty()) {
				lvParentPeriod = GetTimeToNext(lvPlacement.timerGroup);
			}

			// A firstWatchTime of 0, as for a placement never shown, gives a delta far above
			// resetPeriod; this read also resets the counters when the period has ended.
			long lvDelta = GetTime() - lvPlacement.firstWatchTime;

			if (lvDelta >= resetPeriod)
			{
				lvPlacement.viewCount = 0;
				lvPlacement.lastWatchTime = 0;
				lvPlacement.firstWatchTime = 0;
			}

			if (lvPlacement.viewCount >= lvPlacement.timings.size()) {
				// All delays are used, so the placement waits out the period: a first show 86000
				// seconds ago leaves 86400 - 86000 = 400 seconds, or the group's wait if that is
				// longer.
				return Math.max(resetPeriod - lvDelta, lvParentPeriod);
			} else {
				long lvLastViewDelta = GetTime() - lvPlacement.lastWatchTime;
				Timing lvNextTiming = lvPlacement.timings.get(lvPlacement.viewCount);

				if (lvNextTiming != null)
				{
					// A next delay of 60 seconds with the last show 20 seconds ago gives 40
					// seconds; once the delay has passed, only the group's wait remains.
					if (lvLastViewDelta >= lvNextTiming.seconds)
						return lvParentPeriod;
					else
						return Math.max(lvNextTiming.seconds - lvLastViewDelta, lvParentPeriod);
				}
				else
				{
					return 0;
				}
			}
		}
		else
		{
			// unknown placement: no timeout
			return 0;
		}
	}

	public long GetTimeToNextFull(String theID)
	{
		Placement lvPlacement = GetPlacement(theID);

		if (lvPlacement != null) {
			long lvParentPeriod = 0;

			if (lvPlacement.timerGroup != null && !lvPlacement.timerGroup.isEmpty()) {
				lvParentPeriod = GetTimeToNextFull(lvPlacement.timerGroup);
			}

			long lvDelta = GetTime() - lvPlacement.firstWatchTime;

			if (lvDelta >= resetPeriod) {
				lvPlacement.viewCount = 0;
				lvPlacement.lastWatchTime = 0;
				lvPlacement.firstWatchTime = 0;
			}

			// This returns the whole length of the current wait rather than what is left of it:
			// resetPeriod when every delay is used, with the group ignored; otherwise the full
			// next delay or the group's value, whichever is longer; and only the group's value
			// once the delay has passed.
			if (lvPlacement.viewCount >= lvPlacement.timings.size()) {
				return resetPeriod;
			} else {
				long lvLastViewDelta = GetTime() - lvPlacement.lastWatchTime;
				Timing lvNextTiming = lvPlacement.timings.get(lvPlacement.viewCount);

				if (lvLastViewDelta >= lvNextTiming.seconds)
					return lvParentPeriod;
				else
					return Math.max(lvNextTiming.seconds, lvParentPeriod);
			}
		}
		else {
			// unknown placement: no timeout
			return 0;
		}
	}

	public JSONObject GetTimerSettings(GSSettings theSettings)
	{
		// The result may be null, which applySettings treats as nothing to apply.
		if (settingsOverride != null && theSettings.GetSettingInt("block_timer_settings", 0) == 0)
			return settingsOverride;
		else
			return theSettings.GetSettingJSON("timers");
	}

	public int GetTodayAmount(String theID) {
		Placement lvPlacement = GetPlacement(theID);

		if (lvPlacement != null)
		{
			return lvPlacement.viewCount;
		}
		else {
			return 0;
		}
	}

	public int GetTotalAmount(String theID) {
		Placement lvPlacement = GetPlacement(theID);

		if (lvPlacement != null)
		{
			// 9999 stands in when there is no group, so the result is the placement's own step
			// count; 15 steps under a group with 4 gives 4.
			int lvParentAmount = 9999;

			if (lvPlacement.timerGroup != null && !lvPlacement.timerGroup.isEmpty())
			{
				lvParentAmount = GetTotalAmount(lvPlacement.timerGroup);
			}

			return Math.min(lvParentAmount, lvPlacement.timings.size());
		}
		else {
			return 0;
		}
	}

	public void OnCheat()
	{
		// cap the remaining wait of every placement at 10 seconds
		for (Map.Entry<String, Placement> lvEntry : placements.entrySet()) {
			// The GetTimeToNext call may first reset an expired period. Groups live in the same
			// map, so their waits are capped too.
			if (GetTimeToNext(lvEntry.getValue().placementId) <= 10)
				continue; // already within 10 seconds

			// For example, firstWatchTime = now - 86400 + 10 gives a delta of 86390 and a wait of
			// 86400 - 86390 = 10.
			if (lvEntry.getValue().viewCount >= lvEntry.getValue().timings.size())
			{
				lvEntry.getValue().firstWatchTime = GetTime() - resetPeriod + 10; // reset period ends in 10 seconds
			}
			else
			{
				// next timing step becomes available in 10 seconds
				lvEntry.getValue().lastWatchTime = GetTime() - lvEntry.getValue().timings.get(lvEntry.getValue().viewCount).seconds + 10;
			}
		}
	}

	public void OnSettingsUpdated() {
		// The values are copied because applySettings may register group placements into the map
		// during this loop; those new placements get their settings from RegisterPlacement itself.
		List<Placement> lvAllPlacements = new ArrayList<Placement>(placements.values());

		for (int i = 0; i < lvAllPlacements.size(); i++)
		{
			lvAllPlacements.get(i).applySettings(this, ads.GetServices().GetSettings());
		}
	}

	public void PlacementsRegistered() {
		loadPlacements(ads.GetContext());
	}

	public boolean Qualify(String theID) {
		Placement lvPlacement = GetPlacement(theID);
		
		if (lvPlacement != null)
		{
			// A placement qualifies only if its group does too; unknown ids never qualify, while
			// the wait methods give 0 for them.
			if (lvPlacement.timerGroup != null && !lvPlacement.timerGroup.isEmpty() && !Qualify(lvPlacement.timerGroup)) {
				return false;
			}
			else {
				return lvPlacement.qualify(ads.GetUser());
			}
		}
		else
		{
			return false;
		}
	}

	public void RegisterPlacement(String thePlacementID, AdPlacementStrategy theStrategy, int[] theDelays)
	{
		if (GetPlacement(thePlacementID) != null)
		{
			GSLogger.d("Placement already registered: " + thePlacementID);
			return;
		}
		
		// These two strategies ignore theDelays; any other strategy uses the array passed in.
		if (theStrategy == AdPlacementStrategy.GAMEPLAY_SMALL)
			theDelays = gameplayDelays;

		if (theStrategy == AdPlacementStrategy.GS_INHOUSE)
			theDelays = inhouseDelays;

		GSLogger.d("Registering placement: " + thePlacementID + " with strategy: " + theStrategy);

		Placement lvPlacement = new Placement();

		lvPlacement.placementId = thePlacementID;
		lvPlacement.viewCount = 0;
		lvPlacement.firstWatchTime = 0;
		lvPlacement.lastWatchTime = 0;
		lvPlacement.timings = new LinkedList<Timing>();

		for (int i = 0; i < theDelays.length; i++) {
			Timing lvTiming = new Timing();

			lvTiming.seconds = theDelays[i];
			lvPlacement.timings.add(lvTiming);
		}

		// The placement is stored before its settings are applied, so lookups made while applying
		// them, such as EnsurePlacement for this id, find it; the settings may then replace the
		// timings.
		placements.put(thePlacementID, lvPlacement);
		lvPlacement.applySettings(this, ads.GetServices().GetSettings());
	}

	public void SetTimerSettings(JSONObject theSettings)
	{
		// The new settings are applied to every registered placement at once.
		settingsOverride = theSettings;
		OnSettingsUpdated();
	}

	public void Shown(String theID)
	{
		Placement lvPlacement = GetPlacement(theID);

		if (lvPlacement != null) {
			// The first show after resetPeriod starts a new period; a never-shown placement with
			// firstWatchTime 0 starts one here.
			if (GetTime() - lvPlacement.firstWatchTime >= resetPeriod)
			{
				lvPlacement.firstWatchTime = GetTime();
				lvPlacement.viewCount = 0;
			}

			lvPlacement.lastWatchTime = GetTime();
			lvPlacement.viewCount += 1;

			// The group counts the same show. Only the last placement in the chain saves, and it
			// writes the whole map, so one show writes the file once.
			if (lvPlacement.timerGroup != null && !lvPlacement.timerGroup.isEmpty()) {
				Shown(lvPlacement.timerGroup);
			}
			else {
				GSLogger.d("Saving placements");
				savePlacements(ads.GetContext());
			}
		}
		else {
			GSLogger.d("Unknown placement: " + theID);
		}
	}
}
