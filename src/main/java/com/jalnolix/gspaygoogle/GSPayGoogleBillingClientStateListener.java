/*
 * Tracks the billing client connection for GSPayGoogle as a readiness flag plus a reason text, and
 * reconnects on its own. Start clears the stop mark and connects. Each setup result or drop
 * updates mReady and mDisconnectReason and then calls mPay.OnReadinessChanged. Stop only marks the
 * listener, so any callback arriving afterwards is ignored and no reconnect follows.
 */
package com.jalnolix.gspaygoogle;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.jalnolix.gsservices.utils.GSLogger;

/**
 * Keeps the connection of GSPayGoogle's billing client: whether it is ready, why not, and connecting again
 * after the service dropped it (unless stopped).
 */
class GSPayGoogleBillingClientStateListener implements BillingClientStateListener
{
	private final GSPayGoogle					mPay;

	/**
	 * Volatile so a write from a billing callback is seen by any thread that reads ReadyGet or
	 * GetDisconnectReason.
	 */
	private volatile boolean					mReady = false;
	private volatile boolean					mStopped = false;
	private volatile String						mDisconnectReason = "Billing service isn't connected yet";

	//------------------------------------------------------------------------
	GSPayGoogleBillingClientStateListener(GSPayGoogle thePay)
	//------------------------------------------------------------------------
	{
		mPay = thePay;
	}

	//------------------------------------------------------------------------
	void Start()
	//------------------------------------------------------------------------
	{
		GSLogger.d("GSPayGoogle [connection]: Start");
		// Cleared before connecting so the setup result of this connection is not dropped by the
		// stopped check.
		mStopped = false;
		mPay.mBillingClient.startConnection(this);
	}

	//------------------------------------------------------------------------
	void Stop()
	//------------------------------------------------------------------------
	{
		GSLogger.d("GSPayGoogle [connection]: Stop");
		// The connection itself is not ended here; a later setup or disconnect callback just
		// returns.
		mStopped = true;
		mReady = false;
		mDisconnectReason = "Billing service is stopped";
	}

	//------------------------------------------------------------------------
	boolean ReadyGet()
	//------------------------------------------------------------------------
	{
		return mReady;
	}

	//------------------------------------------------------------------------
	String GetDisconnectReason()
	//------------------------------------------------------------------------
	{
		return mDisconnectReason;
	}

	//------------------------------------------------------------------------
	@Override
	public void onBillingSetupFinished(BillingResult theBillingResult)
	//------------------------------------------------------------------------
	{
		GSLogger.d("GSPayGoogle [connection]: onBillingSetupFinished: " + mPay.GetResultDesc(theBillingResult));

		if (mStopped)
		{
			return;
		}

		mReady = theBillingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
		// An empty reason means ready; the reason is set before OnReadinessChanged so the handler
		// reads the new value.
		mDisconnectReason = mReady ? "" : mPay.GetResultDesc(theBillingResult);

		mPay.OnReadinessChanged();
	}

	//------------------------------------------------------------------------
	@Override
	public void onBillingServiceDisconnected()
	//------------------------------------------------------------------------
	{
		GSLogger.d("GSPayGoogle [connection]: onBillingServiceDisconnected" + (mStopped ? " (stopped)" : ", connecting again"));

		if (mStopped)
		{
			return;
		}

		mReady = false;
		mDisconnectReason = "Billing service disconnected";
		mPay.OnReadinessChanged();

		// Reconnects at once, on every drop, with no delay or retry limit.
		mPay.mBillingClient.startConnection(this);
	}
}
