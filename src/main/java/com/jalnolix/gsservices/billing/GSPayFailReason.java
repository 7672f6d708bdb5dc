package com.jalnolix.gsservices.billing;

/**
 * Why a purchase or a product query failed, as reported to GSPayListener.
 */
public enum GSPayFailReason
{
	UNKNOWN,
	NOT_READY,																			//called before the payment system was ready
	CANCELLED,
	NETWORK,
	NOT_SUPPORTED,
	UNAVAILABLE_SKU,
	DEVELOPER,
	FAILED,
	ALREADY_OWNED,
	NOT_OWNED,
	ALREADY_CONSUMED,
	VERIFICATION_FAILED
}
