/*
 * Keeps GSPay's purchase state in a private SharedPreferences file. Each entry sits under a key
 * made of a prefix plus a receipt, request ID or SKU, and purchase records are stored as JSON
 * strings. Open must run before anything else, since every other method reads or writes the
 * preferences it fetches. Every non-private method is synchronized on the instance, so a
 * read-modify-write such as UpdatePurchaseStatus can't interleave with another call. Writes use
 * commit, which stores them before the method returns.
 */
package com.jalnolix.gsservices.billing;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalnolix.gsservices.utils.GSLogger;

/**
 * The purchase bookkeeping of GSPay, kept in its own shared preferences file so that it survives restarts:
 * the purchase records keyed by receipt, the last SKU sent to purchase, the last request ID, the SKU of every
 * request ID, and the open (QAPU) request of each SKU.
 */
public class GSPayDatabase
{
	private static final String					FILE = "gspay_purchases";

	/**
	 * Prefixes: a record lives under "record_" + receipt ID, a request's SKU under "request_" +
	 * request ID, and a SKU's open request under "qapu_" + SKU.
	 */
	private static final String					KEY_RECORD = "record_";
	private static final String					KEY_REQUEST = "request_";
	private static final String					KEY_QAPU = "qapu_";
	private static final String					KEY_LAST_SKU = "last_sku";
	private static final String					KEY_LAST_REQUEST = "last_request";

	private SharedPreferences					mPrefs = null;

	//------------------------------------------------------------------------
	synchronized void Open(Context theContext)
	//------------------------------------------------------------------------
	{
		mPrefs = theContext.getSharedPreferences(FILE, Context.MODE_PRIVATE);
	}

	//------------------------------------------------------------------------
	public synchronized GSPayPurchaseRecord GetPurchaseRecord(String theReceiptID, String theSecondID)
	//------------------------------------------------------------------------
	{
		GSPayPurchaseRecord record = ReadPurchaseRecord(theReceiptID);

		// A null theSecondID is compared as "", the same way the record stores it. A record saved
		// with a null second ID is therefore found with null or "", but not with "x".
		return record != null && record.GetSecondID().equals(theSecondID != null ? theSecondID : "") ? record : null;
	}

	//------------------------------------------------------------------------
	private GSPayPurchaseRecord ReadPurchaseRecord(String theReceiptID)
	//------------------------------------------------------------------------
	{
		// A null or empty receipt gives no record, without looking up a key made of the prefix
		// alone.
		String json = theReceiptID != null && !theReceiptID.isEmpty() ? mPrefs.getString(KEY_RECORD + theReceiptID, null) : null;

		if (json == null)
		{
			return null;
		}

		try
		{
			return GSPayPurchaseRecord.FromJSON(json);
		}
		catch (Exception e)
		{
			// A record that can't be parsed is reported as absent. ValidatePurchaseIfNeeded then
			// saves a fresh RECEIVED record over the same key.
			GSLogger.e("GSPayDatabase: ReadPurchaseRecord: broken record for '" + theReceiptID + "': " + e.getMessage());
			return null;
		}
	}

	//------------------------------------------------------------------------
	synchronized void SavePurchaseRecord(GSPayPurchaseRecord theRecord)
	//------------------------------------------------------------------------
	{
		try
		{
			// ToJSON can throw. The exception is caught and logged, so a failed save never reaches
			// the caller, which cannot tell that the record wasn't written.
			mPrefs.edit().putString(KEY_RECORD + theRecord.GetReceiptID(), theRecord.ToJSON()).commit();
		}
		catch (Exception e)
		{
			GSLogger.e("GSPayDatabase: SavePurchaseRecord: " + e.getMessage());
		}
	}

	/**
	 * Moves a record from one status to another: true only if the record exists and is in theFrom.
	 */
	//------------------------------------------------------------------------
	public synchronized boolean UpdatePurchaseStatus(String theReceiptID, GSPayPurchaseRecordStatus theFrom, GSPayPurchaseRecordStatus theTo)
	//------------------------------------------------------------------------
	{
		GSPayPurchaseRecord record = ReadPurchaseRecord(theReceiptID);

		// Works as a compare-and-set on the status, looked up by receipt alone without the second
		// ID. For example, RECEIVED -> VALIDATION_RETRY returns false when the record is already
		// VALIDATION_RETRY.
		if (record == null || record.GetStatus() != theFrom)
		{
			return false;
		}

		record.SetStatus(theTo);
		SavePurchaseRecord(record);
		GSLogger.d("GSPayDatabase: UpdatePurchaseStatus '" + theReceiptID + "': " + theFrom + " -> " + theTo);

		return true;
	}

	//------------------------------------------------------------------------
	public synchronized String GetSKU(String theRequestID)
	//------------------------------------------------------------------------
	{
		// Returns null for a request ID that was never saved.
		return mPrefs.getString(KEY_REQUEST + theRequestID, null);
	}

	//------------------------------------------------------------------------
	public synchronized String GetLastSavedSKU()
	//------------------------------------------------------------------------
	{
		// Returns "" until a purchase has been started.
		return mPrefs.getString(KEY_LAST_SKU, "");
	}

	//------------------------------------------------------------------------
	public synchronized String GetLastSavedRequestID()
	//------------------------------------------------------------------------
	{
		return mPrefs.getString(KEY_LAST_REQUEST, "");
	}

	//------------------------------------------------------------------------
	synchronized void SaveLastSKU(String theSKU)
	//------------------------------------------------------------------------
	{
		mPrefs.edit().putString(KEY_LAST_SKU, theSKU).commit();
	}

	/**
	 * Keeps the SKU of a request ID and makes it the last request ID.
	 */
	//------------------------------------------------------------------------
	synchronized void SaveRequest(String theRequestID, String theSKU)
	//------------------------------------------------------------------------
	{
		// Both keys are written in one commit, so the last request ID never points at a request
		// whose SKU is missing.
		mPrefs.edit().putString(KEY_REQUEST + theRequestID, theSKU).putString(KEY_LAST_REQUEST, theRequestID).commit();
	}

	//------------------------------------------------------------------------
	synchronized String GetQAPURequestID(String theSKU)
	//------------------------------------------------------------------------
	{
		return mPrefs.getString(KEY_QAPU + theSKU, null);
	}

	//------------------------------------------------------------------------
	synchronized void SetQAPURequestID(String theSKU, String theRequestID)
	//------------------------------------------------------------------------
	{
		// A null request ID removes the key, so GetQAPURequestID returns null again and
		// IsQAPUActive turns false.
		if (theRequestID != null)
		{
			mPrefs.edit().putString(KEY_QAPU + theSKU, theRequestID).commit();
		}
		else
		{
			mPrefs.edit().remove(KEY_QAPU + theSKU).commit();
		}
	}
}
