/*
 * Pairs each consume request's purchase token with its receipt id, so the answer, which carries
 * only the token, can be logged by receipt. AddReceipt stores the pair and onConsumeResponse
 * removes it, so each entry lives only until its answer arrives.
 */
package com.jalnolix.gspaygoogle;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.jalnolix.gsservices.utils.GSLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * Logs consume answers. The answer only carries the purchase token, so the receipt of each token is kept
 * from AddReceipt until its answer comes.
 */
class GSPayGoogleConsumeResponseListener implements ConsumeResponseListener
{
	private final GSPayGoogle					mPay;
	/**
	 * A second AddReceipt with the same token replaces the earlier receipt.
	 */
	private final Map<String, String>			mReceipts = new HashMap<>();								//purchase token -> receipt

	//------------------------------------------------------------------------
	GSPayGoogleConsumeResponseListener(GSPayGoogle thePay)
	//------------------------------------------------------------------------
	{
		mPay = thePay;
	}

	//------------------------------------------------------------------------
	synchronized void AddReceipt(String thePurchaseToken, String theReceiptID)
	//------------------------------------------------------------------------
	{
		mReceipts.put(thePurchaseToken, theReceiptID);
	}

	//------------------------------------------------------------------------
	@Override
	public void onConsumeResponse(BillingResult theBillingResult, String thePurchaseToken)
	//------------------------------------------------------------------------
	{
		String receipt;

		synchronized (this)
		{
			// Removed under the same lock as AddReceipt; an unknown or already answered token
			// yields null, which is logged as "receipt null".
			receipt = mReceipts.remove(thePurchaseToken);
		}

		GSLogger.d(mPay.LogGetPrefix("onConsumeResponse") + "receipt " + receipt + ": " + mPay.GetResultDesc(theBillingResult));
	}
}
