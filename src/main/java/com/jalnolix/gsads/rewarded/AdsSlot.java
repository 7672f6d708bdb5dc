package com.jalnolix.gsads.rewarded;

import com.jalnolix.gsads.GSAds;

import java.util.LinkedList;
import java.util.List;

/**
 * The bidders of one rewarded request, in the order they were added. The id is the project id.
 */
public class AdsSlot {
	private GSAds ads;
	private String id;
	private List<Bidder> bidders;

	public AdsSlot(GSAds theAds, String theID) {
		ads = theAds;
		id = theID;
		bidders = new LinkedList<Bidder>();
	}

	public String GetID() {
		return id;
	}

	public GSAds GetAds() {
		return ads;
	}

	/**
	 * The bidder finds its integration through this slot, so it is bound right away.
	 */
	public void AddBidder(Bidder theBidder) {
		bidders.add(theBidder);
		theBidder.bindSlot(this);
	}

	public List<Bidder> GetBidders() {
		return bidders;
	}

	public String GetBiddersCSV() {
		String lvCSV = "";
		for (Bidder lvBidder : bidders) {
			lvCSV = lvCSV.isEmpty() ? lvBidder.getName() : lvCSV + "," + lvBidder.getName();
		}
		return lvCSV;
	}

	@Override
	public String toString() {
		return "AdsSlot " + id + " [" + GetBiddersCSV() + "]";
	}
}
