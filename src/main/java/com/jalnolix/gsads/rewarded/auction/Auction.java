/*
 * Runs one round of bidding among the bidders of an ad slot and reports the result to an
 * AuctionListener and to Stats. runAuction moves from NONE to RUNNING, asks every bidder for a bid
 * inside one HTTP batch and arms a timer. onBidResult and onBidFailed record one AuctionBid per
 * bidder. Once every bidder has an entry, or the timer fires and marks the silent ones TIMEOUT,
 * finish picks the highest finished bid and tells each bidder whether it won. The state-changing
 * methods are synchronized, so timer and bidder callbacks do not interleave.
 */
package com.jalnolix.gsads.rewarded.auction;

import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsads.rewarded.AdsSlot;
import com.jalnolix.gsads.rewarded.Bidder;
import com.jalnolix.gsads.state.FailureInjector;
import com.jalnolix.gsservices.User;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.stats.Stats;
import com.jalnolix.gsservices.utils.AdsReason;
import com.jalnolix.gsservices.utils.GSHTTPBatching;
import com.jalnolix.gsservices.utils.GSLogger;

import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Auction {

	public enum AuctionState {
		NONE, RUNNING, FINISHED
	}

	private Timer timer;

	private AuctionState state;
	private User user;
	private GSAds ads;

	// listener
	private AuctionListener listener;

	// the auction
	private List<AuctionBid> bids;
	private AdsSlot slot;

	private int timeout; // number of miliseconds to fail due to timeout
	public static String adType = "rew";

	private int auctionNum;
	private String winnerId;
	/**
	 * Largest cents seen in any bid result, kept even when that bidder's entry is later replaced.
	 */
	private int highestCents;

	private long startTime;
	private Stats stats;

	public Auction(GSAds theAds, Stats theStats, User theUser, AdsSlot theSlot, AuctionListener theListener,
			int theAuctionNum) {
		GSLogger.d("Created auction for " + theSlot);

		state = AuctionState.NONE;

		ads = theAds;
		user = theUser;

		slot = theSlot;
		listener = theListener;

		bids = new LinkedList<AuctionBid>();
		timeout = AdsReason.GS_AUCTION_TIMEOUT;
		stats = theStats;

		auctionNum = theAuctionNum;
		winnerId = "";
		startTime = System.currentTimeMillis();
		highestCents = 0;

		stats.OnAuctionStarted(slot.GetID(), adType, theSlot.GetBiddersCSV());
	}

	private synchronized void finish() {
		GSLogger.d("Auction finished");

		// Only a RUNNING auction can finish, so a second call, after the last bid and the timer
		// have both arrived, is ignored here.
		if (state != AuctionState.RUNNING) {
			GSLogger.e("Trying to finish auction in wrong state: " + state);
			return;
		}

		if (timer != null) {
			timer.cancel();
		}
		// Clearing timer is what tells a later onTimeout that the auction has already ended.
		timer = null;
		state = AuctionState.FINISHED;

		// calculate winner
		AuctionBid lvWinBid = null;
		String lvMsg = "";

		// winnerId takes the first non-empty bid id, checking the slot's bidders before the
		// recorded bids.
		for (Bidder lvBidder : slot.GetBidders()) {
			if (winnerId.equals("") && !lvBidder.getBidId().equals("")) {
				String lvWinner = lvBidder.getBidId();

				if (lvWinner != null && !lvWinner.equals(""))
					winnerId = lvWinner;
			}
		}

		for (AuctionBid lvBid : bids) {
			if (winnerId.equals("") && !lvBid.bidder.getBidId().equals(""))
			{
				String lvWinner = lvBid.bidder.getBidId();
				if (lvWinner != null && !lvWinner.equals(""))
					winnerId = lvWinner;
			}

			// The first finished bid is taken even at 0 cents, and a later one replaces it only
			// with strictly more cents, so ties keep the earlier bid; for example A 30, B 50, C 50
			// picks B.
			if (lvBid.status == AuctionBid.BidStatus.FINISHED) {
				if (lvWinBid != null) {
					if (lvWinBid.cents < lvBid.cents && lvBid.cents > 0) {
						lvWinBid = lvBid;
					}
				} else {
					lvWinBid = lvBid;
				}
			}

			lvMsg = lvMsg + lvBid.bidder.getName() + " " + lvBid.status + " " + lvBid.cents + "\n";
		}

		if (lvWinBid != null) {
			lvMsg = lvMsg + "\nWINNER " + lvWinBid.bidder.getName();

			ads.ShowDebugPopup(lvMsg);
		}

		// auction finished

		if (lvWinBid != null) {
			GSLogger.d("Auction amount: " + lvWinBid.cents + " winner: " + lvWinBid.bidder + " id: " + winnerId);

			// tell all losers
			for (Bidder lvBidder : slot.GetBidders()) {
				if (lvBidder == lvWinBid.bidder) {
					lvBidder.onWon();
				} else {

					// NO_BID is the default and covers FAILED entries; a finished bid of 0 also
					// gives NO_BID, a positive losing bid gives NOT_HIGHEST_BID, and a timed-out
					// bid gives BID_TIMEOUT.
					Bidder.BidFailureReason lvReason = Bidder.BidFailureReason.NO_BID;

					for (AuctionBid lvBid : bids) {
						if (lvBid.bidder == lvBidder) {
							if (lvBid.status == AuctionBid.BidStatus.FINISHED) {
								lvReason = lvBid.cents == 0 ? Bidder.BidFailureReason.NO_BID
										: Bidder.BidFailureReason.NOT_HIGHEST_BID;
							}

							if (lvBid.status == AuctionBid.BidStatus.TIMEOUT)
								lvReason = Bidder.BidFailureReason.BID_TIMEOUT;

							break;
						}
					}

					lvBidder.onBidLost(lvReason);
				}
			}

			listener.onAuctionFinished(this, lvWinBid);

			long lvEndTime = System.currentTimeMillis();
			long lvDuration = lvEndTime - startTime;

			stats.OnAuctionCompleted(slot.GetID(), adType, slot.GetBiddersCSV(),
					lvWinBid.bidder.getName(), lvDuration);
		} else {
			// With no winner, bidders get neither onWon nor onBidLost; only the listener and the
			// failure stats hear of it.
			GSLogger.w("No winner for auction");

			listener.onAuctionFinished(this, null);

			stats.OnAuctionFailed(slot.GetID(), adType, slot.GetBiddersCSV());
		}
	}

	public synchronized void onTimeout() {
		// A timer task that was already waiting on the lock when the auction ended stops here.
		if (timer == null) {
			GSLogger.d("Auction timeout was already cancelled, so skipping further routines");
			return; // Already finished before
		}
		
		GSLogger.d("Auction timeout");

		String lvTimedout = "";

		for (Bidder lvBidder : slot.GetBidders()) {
			boolean lvFound = false;

			for (AuctionBid lvBid : bids) {
				if (lvBid.bidder == lvBidder) {
					lvFound = true;
					break;
				}
			}

			// Each bidder with no entry gets a TIMEOUT entry, so that finish reports it as
			// BID_TIMEOUT.
			if (lvFound == false) {
				lvTimedout = lvTimedout + lvBidder.getName() + ",";

				removeBid(lvBidder);
				bids.add(new AuctionBid(lvBidder, slot, 0, "", AuctionBid.BidStatus.TIMEOUT));
			}
		}

		stats.OnAuctionTimedout(slot.GetID(), adType, lvTimedout);

		finish();
	}

	public int getAuctionTimeout() {
		// Extra seconds go only to the first auction (auctionNum 0); later auctions use the base
		// timeout alone.
		return auctionNum == 0 ? AdsSettings.FIRST_AUCTION_TIMEOUT : 0;
	}

	public GSAds getAds() {
		return ads;
	}

	public String getWinnerId() {
		return winnerId;
	}

	public int getHighestBid() {
		return highestCents;
	}

	public User getUser() {
		return user;
	}

	public synchronized boolean isSingleItem() {
		return slot.GetBidders().size() == 1 && AdsSettings.ONE_ITEM_AUCTION == 1;
	}

	public synchronized void runAuction() {
		GSLogger.d("Running auction for " + slot);

		if (state != AuctionState.NONE) {
			GSLogger.e("Can't RunAuction - we are busy: " + state);
			return;
		}
		state = AuctionState.RUNNING;

		GSHTTPBatching.StartBatching();
		for (Bidder lvBidder : slot.GetBidders())
		{
			lvBidder.requestBid(this);
		}
		GSHTTPBatching.EndBatching();

		// An auction that finished already needs no timeout.
		if (state != AuctionState.RUNNING) return;
		// The delay is in milliseconds: if FIRST_AUCTION_TIMEOUT were 3, the first auction would
		// wait timeout plus 3000 ms.
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				onTimeout();
			}
		}, timeout + (getAuctionTimeout() * 1000));
	}

	public synchronized void onBidResult(Bidder theBidder, int theCents, Object theResultData) {
		try {
			// For tests only
			FailureInjector.maybeFail(FailureInjector.TestFailure.AUCTION_FAIL_TIMEOUT);
		} catch (Exception ex)
		{
			GSLogger.d("Ignoring result due to tests");
			// The dropped result leaves the bidder without an entry, so the auction ends through
			// the timeout.
			return;
		}

		GSLogger.d("BidResult " + theBidder + " for " + theCents);

		if (state != AuctionState.RUNNING) {
			GSLogger.e("Can't parse BidResult - we are not running: " + state);
			return;
		}
		
		// A bidder of the class GSAds names as test winner is forced to 99999 cents so that it
		// wins.
		if (theBidder.getClass() == ads.GetWinnerForTest())
		{
			GSLogger.d("Setting high bid for test");
			theCents = 99999;
		}

		if (theCents > highestCents)
			highestCents = theCents;

		// A repeated answer replaces the bidder's earlier entry, so the size check below counts
		// each bidder once.
		removeBid(theBidder);

		bids.add(new AuctionBid(theBidder, slot, theCents, theResultData, AuctionBid.BidStatus.FINISHED));

		// With 3 bidders, the third distinct answer, whether a result or a failure, triggers
		// finish.
		if (bids.size() >= slot.GetBidders().size()) {
			finish();
		}
	}

	public synchronized void onBidFailed(Bidder theBidder, String theReason) {
		stats.OnBidderFailed(slot.GetID(), theBidder.getName(), theReason);

		GSLogger.d("BidFailed " + theReason + " for " + theBidder);

		if (state != AuctionState.RUNNING) {
			GSLogger.e("Rewarded: Can't parse BidResult - we are not running: " + state);
			return;
		}

		removeBid(theBidder);

		bids.add(new AuctionBid(theBidder, slot, 0, null, AuctionBid.BidStatus.FAILED));
		if (bids.size() >= slot.GetBidders().size()) {
			finish();
		}
	}

	private void removeBid(Bidder theBidder) {
		// Removing the first match is enough because every add goes through here first, which
		// leaves at most one entry per bidder.
		for (int i = 0; i < bids.size(); i++) {
			if (bids.get(i).bidder == theBidder) {
				GSLogger.w("Bidder already bidded " + theBidder);
				bids.remove(i);
				break;
			}
		}
	}
}
