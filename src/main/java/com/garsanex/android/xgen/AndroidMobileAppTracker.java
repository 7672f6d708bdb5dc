/*
 * Keeps one MobileAppTracker in a shared static field. onStartSession builds it from the engine
 * activity and reports an install or update, and trackAction forwards actions only after that.
 * Errors are printed, not rethrown.
 */
package com.garsanex.android.xgen;

import android.app.Activity;

import com.mobileapptracker.MobileAppTracker;

public class AndroidMobileAppTracker
{
	public static MobileAppTracker mMobileAppTracker = null;

	private static void debug(final String message)
	{
		// Debug logging is disabled.
	}

	public static void onStartSession(String advertiserID, String key, boolean firstStart)
	{
		try
		{
			debug("onStartSession advertiserID:" + advertiserID + " key:" + key);
			Activity activity = XGenEngineStarter.getActivity();

			mMobileAppTracker = new MobileAppTracker(activity, advertiserID, key);
			
			if (firstStart)
				mMobileAppTracker.trackInstall();
			else
				mMobileAppTracker.trackUpdate();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	public static void trackAction(String actionID)
	{
		debug("trackAction actionId:" + actionID);
		try
		{
			// Actions sent before any successful onStartSession are dropped silently.
			if (mMobileAppTracker != null)
			{
				mMobileAppTracker.trackAction(actionID);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
