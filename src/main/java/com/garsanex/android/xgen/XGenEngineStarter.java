/*
 * Boots the game services from this activity. It reads the project id and server URLs from the
 * application's manifest meta-data and sets the server. It then creates GSServices, registers and
 * initialises the ads service, and initialises Google payments with a logging listener, leaving
 * GSServices.Init for last. Afterwards it forwards resume, pause, activity results and destroy to
 * the services and to payments. The current activity is kept in a static field and exposed through
 * getActivity.
 */
package com.garsanex.android.xgen;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.jalnolix.gsads.GSAds;
import com.jalnolix.gspaygoogle.GSPayGoogle;
import com.jalnolix.gsservices.GSServices;
import com.jalnolix.gsservices.settings.AdsSettings;

/**
 * The app's start: creates the services, points them at the game-services server named in the
 * manifest's meta-data, starts them for this activity and hands the activity lifecycle on to them.
 */
public class XGenEngineStarter extends Activity
{
	public static final String META_PROJECT_ID = "gs_project_id";
	public static final String META_SERVER_URL = "gs_server_url";
	// Optional: the fallback server; without it the fallback is the server itself.
	public static final String META_FALLBACK_URL = "gs_fallback_url";

	private static Activity mActivity = null;

	private GSServices mServices;
	private GSAds mAds;
	private GSPayGoogle mPay;

	public static Activity getActivity()
	{
		return mActivity;
	}

	public GSPayGoogle getPay()
	{
		return mPay;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mActivity = this;

		Bundle meta;
		try
		{
			meta = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// The checked lookup failure is rethrown unchecked, so onCreate stops before any
			// service is set up.
			throw new IllegalStateException(e);
		}

		String projectID = meta.getString(META_PROJECT_ID);
		String serverURL = meta.getString(META_SERVER_URL);
		// With no fallback meta-data, getString's default returns the primary server URL, so both
		// settings name the same server.
		AdsSettings.FALLBACK_URL = meta.getString(META_FALLBACK_URL, serverURL);
		GSServices.SetServer(serverURL);

		mServices = new GSServices();

		// The ads service is added to GSServices before its own Init, and GSServices.Init runs
		// only after ads and payments are both set up.
		mAds = new GSAds(mServices);
		mServices.AddService(mAds);
		mAds.Init(this, projectID);

		mPay = new GSPayGoogle(mServices);
		mPay.Init(this, new PayLogListener());

		mServices.Init(this, projectID);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mServices.OnResume();
		// Payments are told about resume after the services; on pause only the services are told.
		mPay.OnResume();
	}

	@Override
	protected void onPause()
	{
		mServices.OnPause();
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		mServices.OnActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy()
	{
		mPay.OnDestroy();

		// Cleared only while the static still points at this instance, so an activity created
		// later, which overwrote it in onCreate, keeps its reference.
		if (mActivity == this)
			mActivity = null;
		super.onDestroy();
	}
}
