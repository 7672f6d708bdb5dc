/*
 * Receives product details query results from the billing client and always forwards them to
 * GSPayGoogle.HandleProductsResponse. A non-OK response code is first reported through
 * GSServices.AlertError under a fixed alert key. That call both logs the failure and records an
 * alert_error stats event.
 */
package com.jalnolix.gspaygoogle;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.jalnolix.gsservices.GSServices;

import java.util.List;

/**
 * Hands product details answers to GSPayGoogle; a failed query is also raised as an alert.
 */
class GSPayGoogleProductDetailsResponseListener implements ProductDetailsResponseListener
{
	private final GSPayGoogle					mPay;
	private final GSServices					mServices;

	//------------------------------------------------------------------------
	GSPayGoogleProductDetailsResponseListener(GSPayGoogle thePay, GSServices theServices)
	//------------------------------------------------------------------------
	{
		mPay = thePay;
		mServices = theServices;
	}

	//------------------------------------------------------------------------
	@Override
	public void onProductDetailsResponse(BillingResult theBillingResult, List<ProductDetails> theProducts)
	//------------------------------------------------------------------------
	{
		if (theBillingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
		{
			mServices.AlertError("GSPayGoogle [products]: query failed: " + mPay.GetResultDesc(theBillingResult), "gspaygoogle_products_query_failed");
		}

		// Failed results are passed on as well, together with whatever product list came, so
		// GSPayGoogle sees every answer, success or not.
		mPay.HandleProductsResponse(theBillingResult, theProducts);
	}
}
