package com.jalnolix.gsservices.billing;

import java.util.Set;

/**
 * The game's callback for the payment system. It is called on the UI thread.
 */
public interface GSPayListener
{
	void OnReadinessChanged(boolean theReady);
	void OnProductsReceived(Set<String> theProducts, boolean theHasReceived);						//all products known so far
	void OnProductsFailed(GSPayFailReason theReason, String theDescription, Set<String> theProducts);
	void OnPurchaseSucceeded(String theSKU, int theQuantity, String theReceiptID, String theRequestID, String theJSON);
	void OnPurchaseFailed(GSPayFailReason theReason, String theSKU, String theReceiptID, String theRequestID, String theFullErrorInfo);
}
