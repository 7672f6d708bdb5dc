package com.jalnolix.gsservices.billing;

/**
 * Why the game-services server did not accept a purchase receipt.
 */
public enum GSPaymentFailReason
{
	REJECTED																			//the server answered that the receipt isn't valid
}
