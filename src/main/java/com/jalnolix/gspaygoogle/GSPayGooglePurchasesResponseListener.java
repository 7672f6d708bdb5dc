package com.jalnolix.gspaygoogle;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.jalnolix.gsservices.utils.GSLogger;

import java.util.List;

/**
 * Hands each purchase left unconsumed (from earlier sessions or made outside the app) to GSPayGoogle.
 */
class GSPayGooglePurchasesResponseListener implements PurchasesResponseListener
{
	private final GSPayGoogle					mPay;

	//------------------------------------------------------------------------
	GSPayGooglePurchasesResponseListener(GSPayGoogle thePay)
	//------------------------------------------------------------------------
	{
		mPay = thePay;
	}

	//------------------------------------------------------------------------
	@Override
	public void onQueryPurchasesResponse(BillingResult theBillingResult, List<Purchase> thePurchases)
	//------------------------------------------------------------------------
	{
		GSLogger.d(mPay.LogGetPrefix("onQueryPurchasesResponse") + mPay.GetResultDesc(theBillingResult) + ", purchases: " + (thePurchases != null ? thePurchases.size() : "null"));

		// A restore with nothing to restore, or a failed one, is no purchase failure: only what came is handled.
		if (theBillingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || thePurchases == null)
		{
			return;
		}

		for (Purchase purchase : thePurchases)
		{
			mPay.HandlePurchaseResponse(theBillingResult, purchase);
		}
	}
}
