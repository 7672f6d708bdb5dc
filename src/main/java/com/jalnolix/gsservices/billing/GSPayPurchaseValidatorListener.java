package com.jalnolix.gsservices.billing;

/**
 * Hears the server's answer on a purchase receipt. It is called on the UI thread.
 */
public interface GSPayPurchaseValidatorListener
{
	void OnPurchaseValidated();
	void OnPurchaseDuplicate();															//the server had already accepted this receipt
	void OnPurchaseFailedToValidate(GSPaymentFailReason theReason);
}
