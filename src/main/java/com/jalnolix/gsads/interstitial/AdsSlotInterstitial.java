package com.jalnolix.gsads.interstitial;

import com.jalnolix.gsads.GSAds;

import java.util.LinkedList;
import java.util.List;

/**
 * The bidders of one interstitial request. Adding a bidder binds it to this slot.
 */
public class AdsSlotInterstitial {
	
	private GSAds ads;
	
	private String id;
	
	private List<InterstitialBidder> bidders;
	
	public AdsSlotInterstitial(GSAds theAds, String theID) {
		ads = theAds;
		id = theID;
		bidders = new LinkedList<InterstitialBidder>();
	}
	
	public String GetID() {
		return id;
	}
	
	public GSAds GetAds() {
		return ads;
	}
	
	public void AddBidder(InterstitialBidder theBidder) {
		bidders.add(theBidder);
		theBidder.bindSlot(this);
	}
	
	public List<InterstitialBidder> GetBidders() {
		return bidders;
	}
	
	// bidder names joined by commas, for stats
	public String GetBiddersCSV() {
		String csv = "";
		for (InterstitialBidder b: bidders) {
			if (!csv.isEmpty()) csv += ",";
			csv += b.getName();
		}
		return csv;
	}
	
	@Override
	public String toString() {
		return "interstitial slot " + id + " [" + GetBiddersCSV() + "]";
	}
}
