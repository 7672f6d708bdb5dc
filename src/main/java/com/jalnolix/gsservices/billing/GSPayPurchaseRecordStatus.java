package com.jalnolix.gsservices.billing;

/**
 * The steps a purchase record goes through: RECEIVED (or VALIDATION_RETRY after a network error) -> VALIDATED -> CONSUMED.
 */
public enum GSPayPurchaseRecordStatus
{
	RECEIVED,
	VALIDATION_RETRY,
	VALIDATED,
	CONSUMED
}
