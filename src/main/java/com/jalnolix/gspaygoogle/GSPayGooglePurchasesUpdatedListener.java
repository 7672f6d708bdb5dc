package com.jalnolix.gspaygoogle;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

/**
 * Hands the outcome of purchase flows (and of pending purchases completing) to GSPayGoogle.
 */
class GSPayGooglePurchasesUpdatedListener implements PurchasesUpdatedListener
{
	private final GSPayGoogle					mPay;

	//------------------------------------------------------------------------
	GSPayGooglePurchasesUpdatedListener(GSPayGoogle thePay)
	//------------------------------------------------------------------------
	{
		mPay = thePay;
	}

	//------------------------------------------------------------------------
	@Override
	public void onPurchasesUpdated(BillingResult theBillingResult, List<Purchase> thePurchases)
	//------------------------------------------------------------------------
	{
		// A null list (a cancel or an error) goes on as it is: GSPayGoogle turns it into one failure.
		mPay.HandlePurchasesUpdated(theBillingResult, thePurchases);
	}
}
