/*
 * Integer codes for a purchase outcome; the throwing private constructor prevents any instance.
 */
package com.garsanex.android.xgen.billing;

public final class PurchaseStatus {

	private PurchaseStatus() {
		throw new AssertionError();
	}

	public static final int SUCCEEDED = 0;
	public static final int FAILED = 1;
	public static final int CANCELED = 2;

}
