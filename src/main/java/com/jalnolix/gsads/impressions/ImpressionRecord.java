/*
 * Pairs an impression ID with the custom values that are queued and sent with it.
 */
package com.jalnolix.gsads.impressions;

import java.util.List;

public class ImpressionRecord {
	public String impressionId;
	public List<String> custom;

	public ImpressionRecord(String theImpressionID, List<String> theCustom) {
		impressionId = theImpressionID;
		custom = theCustom;		
	}
	
}
