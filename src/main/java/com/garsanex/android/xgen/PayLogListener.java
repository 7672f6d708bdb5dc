/*
 * Logs every payment-system callback through GSLogger with the starter's prefix, so the lines can
 * be found among the service logs. Readiness, product lists and successful purchases go out at
 * debug level, while failed product queries and failed purchases go out as warnings. It keeps no
 * state and answers nothing back to the payment system.
 */
package com.garsanex.android.xgen;

import com.jalnolix.gsservices.billing.GSPayFailReason;
import com.jalnolix.gsservices.billing.GSPayListener;
import com.jalnolix.gsservices.utils.GSLogger;

import java.util.Set;

/**
 * The start's listener of the payment system: it logs what the game would hear.
 */
class PayLogListener implements GSPayListener
{
	@Override
	public void OnReadinessChanged(boolean theReady)
	{
		GSLogger.d("XGenEngineStarter: pay ready: " + theReady);
	}

	@Override
	public void OnProductsReceived(Set<String> theProducts, boolean theHasReceived)
	{
		GSLogger.d("XGenEngineStarter: pay products: " + theProducts);
	}

	@Override
	public void OnProductsFailed(GSPayFailReason theReason, String theDescription, Set<String> theProducts)
	{
		GSLogger.w("XGenEngineStarter: pay products failed: " + theReason + ": " + theDescription + ", known: " + theProducts);
	}

	@Override
	public void OnPurchaseSucceeded(String theSKU, int theQuantity, String theReceiptID, String theRequestID, String theJSON)
	{
		// The purchase JSON is not logged; only the SKU, quantity, receipt id and request id are.
		GSLogger.d("XGenEngineStarter: purchase succeeded: " + theSKU + " x" + theQuantity + ", receipt " + theReceiptID + ", request " + theRequestID);
	}

	@Override
	public void OnPurchaseFailed(GSPayFailReason theReason, String theSKU, String theReceiptID, String theRequestID, String theFullErrorInfo)
	{
		GSLogger.w("XGenEngineStarter: purchase failed: " + theReason + ": " + theSKU + ", request " + theRequestID + ": " + theFullErrorInfo);
	}
}
