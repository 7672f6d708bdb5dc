/*
 * Holds one placement's show counters, its delay list and its user rules, and loads the delays and
 * rules from the timer settings. qualify passes only if every rule passes, so a placement with no
 * rules always qualifies. applySettings reads the entry keyed by placementId: an optional
 * timergroup, which it registers through AdsTimer.EnsurePlacement; a rules array of objects with
 * p, v and e; and a required timing array of seconds.
 */
package com.jalnolix.gsads.timers;

import com.jalnolix.gsservices.User;
import com.jalnolix.gsservices.settings.GSSettings;
import com.jalnolix.gsservices.utils.GSLogger;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Placement {
	public String placementId;
	public List<Timing> timings;
	public int viewCount;
	public List<AdPlacementRule> rules = new LinkedList<AdPlacementRule>();
	/**
	 * An empty string means no group.
	 */
	public String timerGroup = "";
	public long firstWatchTime;
	public long lastWatchTime;

	public boolean qualify(User theUser) {
		for (AdPlacementRule lvRule : rules) {
			if (!lvRule.Qualify(theUser))
				return false;
		}

		return true;
	}

	public void applySettings(AdsTimer theTimers, GSSettings theSettings) {
		JSONObject lvTimerSettings = theTimers.GetTimerSettings(theSettings);

		if (lvTimerSettings == null)
			return;

		try
		{
			GSLogger.d("Loading " + placementId + " placement rules");
			// Without an entry for this id, the exception is caught below and the timings, rules
			// and group stay as they were.
			JSONObject lvPlacementSettings = lvTimerSettings.getJSONObject(placementId);

			if (lvPlacementSettings.has("timergroup")) {
				timerGroup = lvPlacementSettings.getString("timergroup");

				theTimers.EnsurePlacement(timerGroup);
			}

			// Rules are replaced before parsing. A missing rules array means no rules, and a bad
			// rule is skipped, so the timings below still load.
			rules = new LinkedList<AdPlacementRule>();

			JSONArray lvRules = lvPlacementSettings.optJSONArray("rules");
			for (int i = 0; lvRules != null && i < lvRules.length(); ++i) {
				try {
					JSONObject lvRuleJSON = lvRules.getJSONObject(i);
					AdPlacementRule lvRule = new AdPlacementRule(lvRuleJSON.getString("p"), lvRuleJSON.get("v"), lvRuleJSON.getInt("e"));

					rules.add(lvRule);

					GSLogger.d("- " + lvRule.mProperty + " / " + lvRule.mValue + " / " + lvRule.mStrategy);
				} catch (Exception ex) {
					GSLogger.d("Skipping bad rule " + i + " of " + placementId);
				}
			}

			timings = new LinkedList<Timing>();

			// timings is replaced before this lookup, so without a timing array the placement is
			// left with an empty list, and a non-integer entry stops the list at the entries read
			// before it.
			JSONArray lvTimings = lvPlacementSettings.getJSONArray("timing");
			for (int i = 0; i < lvTimings.length(); ++i) {
				Timing lvTime = new Timing();

				lvTime.seconds = lvTimings.getInt(i);
				timings.add(lvTime);
			}
		}
		catch (Exception ex)
		{
			// no placement settings for this placement
		}
	}
}
