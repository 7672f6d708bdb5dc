/*
 * Holds one receipt's state as GSPayDatabase stores it and converts it to JSON and back. Only the
 * status can change after construction. ToJSON writes five named fields and FromJSON reads the
 * same five names, storing the status by its enum name.
 */
package com.jalnolix.gsservices.billing;

import org.json.JSONObject;

/**
 * One purchase receipt as GSPayDatabase keeps it: its IDs, SKU, request ID and how far it got.
 */
public class GSPayPurchaseRecord
{
	private final String						mReceiptID;
	private final String						mSecondID;
	private final String						mSKU;
	private final String						mRequestID;
	private GSPayPurchaseRecordStatus			mStatus;

	//------------------------------------------------------------------------
	GSPayPurchaseRecord(String theReceiptID, String theSecondID, String theSKU, String theRequestID, GSPayPurchaseRecordStatus theStatus)
	//------------------------------------------------------------------------
	{
		mReceiptID = theReceiptID;
		// Null becomes "", so the second-ID comparison in GetPurchaseRecord never meets null and
		// treats a missing second ID the same as an empty one.
		mSecondID = theSecondID != null ? theSecondID : "";
		mSKU = theSKU;
		mRequestID = theRequestID;
		mStatus = theStatus;
	}

	//------------------------------------------------------------------------
	public GSPayPurchaseRecordStatus GetStatus()
	//------------------------------------------------------------------------
	{
		return mStatus;
	}

	//------------------------------------------------------------------------
	void SetStatus(GSPayPurchaseRecordStatus theStatus)
	//------------------------------------------------------------------------
	{
		// In the shown code, UpdatePurchaseStatus is the one caller, and it saves the record right
		// after.
		mStatus = theStatus;
	}

	//------------------------------------------------------------------------
	String GetReceiptID()
	//------------------------------------------------------------------------
	{
		return mReceiptID;
	}

	//------------------------------------------------------------------------
	String GetSecondID()
	//------------------------------------------------------------------------
	{
		return mSecondID;
	}

	//------------------------------------------------------------------------
	String ToJSON() throws Exception
	//------------------------------------------------------------------------
	{
		JSONObject json = new JSONObject();
		json.put("receipt", mReceiptID);
		json.put("second", mSecondID);
		json.put("sku", mSKU);
		json.put("request", mRequestID);
		// Stored by name and read back with valueOf. Renaming a status constant makes records
		// saved under the old name fail to parse, and they are then treated as absent.
		json.put("status", mStatus.name());

		return json.toString();
	}

	//------------------------------------------------------------------------
	static GSPayPurchaseRecord FromJSON(String theJSON) throws Exception
	//------------------------------------------------------------------------
	{
		JSONObject json = new JSONObject(theJSON);

		// getString throws on a missing key and valueOf throws on an unknown name; both reach
		// ReadPurchaseRecord, which reports the record as broken.
		return new GSPayPurchaseRecord(json.getString("receipt"), json.getString("second"), json.getString("sku"), json.getString("request"), GSPayPurchaseRecordStatus.valueOf(json.getString("status")));
	}
}
