/*
 * Runs a one-shot auction among a slot's bidders. runAuction moves from NONE to RUNNING, asks each
 * bidder for a bid with this auction as the callback, then starts a timer. Bidders answer through
 * onBidResult or onBidFailed, each replacing that bidder's earlier entry, and the auction finishes
 * once there is one entry per bidder or once the timer adds TIMEOUT entries for bidders that never
 * answered. finishAuction picks the winner, tells every bidder whether it won or lost, and reports
 * to the listener and stats. The public entry points and finishAuction are synchronized on the
 * instance, so bid callbacks and the timer thread run one at a time.
 */
package com.jalnolix.gsads.interstitial.auctions;

import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsads.interstitial.AdsSlotInterstitial;
import com.jalnolix.gsads.interstitial.InterstitialBidder;
import com.jalnolix.gsads.interstitial.InterstitialBidder.BidResultType;
import com.jalnolix.gsads.interstitial.auctions.AuctionBid.BidState;
import com.jalnolix.gsads.state.FailureInjector;
import com.jalnolix.gsads.state.FailureInjector.TestFailure;
import com.jalnolix.gsservices.User;
import com.jalnolix.gsservices.stats.Stats;
import com.jalnolix.gsservices.utils.AdsReason;
import com.jalnolix.gsservices.utils.GSLogger;

import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class InterstitialAuction {
	
	public enum AuctionState { NONE, RUNNING, FINISHED  };
	
	/**
	 * Auction type label passed with every stats call.
	 */
	public static String auctionType = "int";
	
	private AuctionState state;
	
	private List<AuctionBid> bids;
	
	private InterstitialAuctionListener listener;
	
	private Timer timer;
	
	private GSAds ads;
	
	private User user;
	
	private AdsSlotInterstitial slot;
	
	/**
	 * Taken from AdsReason.GS_AUCTION_TIMEOUT and passed to Timer.schedule as milliseconds.
	 */
	private int timeoutMillis;
	
	private Stats stats;
	
	public InterstitialAuction(GSAds theAds, Stats theStats, User theUser, AdsSlotInterstitial theSlot, InterstitialAuctionListener theListener) {
		GSLogger.d("Created auction for " + theSlot);
		state = AuctionState.NONE;
		ads = theAds;
		user = theUser;
		slot = theSlot;
		listener = theListener;
		bids = new LinkedList<AuctionBid>();	
		timeoutMillis = AdsReason.GS_AUCTION_TIMEOUT;
		
		stats = theStats;
		// The start is recorded at construction, before runAuction is called.
		theStats.OnAuctionStarted(slot.GetID(), auctionType, theSlot.GetBiddersCSV());
	}
	
	private synchronized void finishAuction() {
		GSLogger.d("Auction finished");
		// The state check means the listener and stats are told at most once, even when the last
		// bid and the timeout both try to finish.
		if (state != AuctionState.RUNNING) {
			GSLogger.e("Trying to finish auction in wrong state: " + state);
			return;
		}
		if (timer != null) {
			timer.cancel();
		}
		timer = null;
		state = AuctionState.FINISHED;
		
		AuctionBid winnerBid = null;
		String summary = "";
		// The first FINISHED entry becomes the winner, and a later one replaces it only with a
		// strictly higher, positive amount: entries 0 then 5 give 5, entries 7 then 7 give the
		// first 7, and a lone 0 still wins.
		for (AuctionBid bid: bids) {
			if (bid.state == BidState.FINISHED) {
				if (winnerBid != null) {
					if (bid.cents > winnerBid.cents && bid.cents > 0) {
						winnerBid = bid;
					}
				} else {
					winnerBid = bid;
				}
			}
			summary += bid.bidder.getName() + " " + bid.state + " " + bid.cents + "\n";
		}
		if (winnerBid != null) {
			summary += "\n" + "WINNER " + winnerBid.bidder.getName();
			ads.ShowDebugPopup(summary);			
		}
		
		if (winnerBid != null) {
			GSLogger.d("Auction amount: " + winnerBid.cents + " winner: " + winnerBid.bidder);
			for (InterstitialBidder bidder: slot.GetBidders()) {
				if (bidder == winnerBid.bidder) {
					bidder.onAuctionWon();
				} else {
					// A bidder with no entry, a failed entry or a zero-cent bid loses with NO_BID;
					// a positive bid loses with NOT_HIGHEST_BID, and a timed-out one with
					// BID_TIMEOUT.
					BidResultType resultType = BidResultType.NO_BID;
					for (AuctionBid eachBid: bids) {					
						if (eachBid.bidder != bidder) continue;
						
						BidState bidState = eachBid.state;
						
						if (bidState == BidState.FINISHED) {
							if (eachBid.cents == 0) {
								resultType = BidResultType.NO_BID;
							} else {
								resultType = BidResultType.NOT_HIGHEST_BID;
							}
						}
						
						if (bidState == BidState.TIMEOUT) {
							resultType = BidResultType.BID_TIMEOUT;
						}
						
						// Stopping at the first match is enough, since removeBid keeps at most one
						// entry per bidder.
						break;
					}
					bidder.onAuctionLost(resultType);
				}
			}
			
			listener.onAuctionFinished(this, winnerBid);
			stats.OnAuctionCompleted(slot.GetID(), auctionType, slot.GetBiddersCSV(), winnerBid.bidder.getName(), 0.0f);
		} else {
			GSLogger.w("No winner for auction");
			listener.onAuctionFinished(this, null);
			stats.OnAuctionFailed(slot.GetID(), auctionType, slot.GetBiddersCSV());
		}
	}
	
	public synchronized void onTimeout() {
		// finishAuction nulls the timer, so a timer task that was blocked on this lock while the
		// auction finished stops here.
		if (timer == null) {
			GSLogger.d("Auction timeout was already cancelled, so skipping further routines");
			return;
		}
		
		GSLogger.d("Auction timeout");
		
		String timedout = "";
		
		// Only bidders with no entry at all get a TIMEOUT entry; finished and failed entries are
		// kept.
		for (InterstitialBidder bidder: slot.GetBidders()) {
			boolean found = false;
			for (AuctionBid b: bids) {
				if (b.bidder == bidder) {
					found = true;
					break;
				}
			}
			if (!found) {
				timedout += bidder.getName() + ",";
				removeBid(bidder);
				bids.add(new AuctionBid(bidder, slot, 0, "", BidState.TIMEOUT));
			}
		}
		
		stats.OnAuctionTimedout(slot.GetID(), auctionType, timedout);
		finishAuction();		
	}
	
	public synchronized void runAuction() {
		GSLogger.d("Running auction for " + slot);
		// An auction runs once; a finished auction cannot be started again.
		if (state != AuctionState.NONE) {
			GSLogger.e("Can't RunAuction - we are busy: " + state);
			return;
		}
		state = AuctionState.RUNNING;		
		List<InterstitialBidder> parts = slot.GetBidders();
		
		// A bidder may answer inside requestBid; the lock is reentrant, so its callback runs at
		// once and can finish the auction before this loop ends.
		for (InterstitialBidder b: parts) {
			b.requestBid(this);
		}
		
		GSLogger.d("Participants: " + parts.size());
		
		// An auction that finished already needs no timeout.
		if (state != AuctionState.RUNNING) return;
		// The timer thread calls onTimeout, which waits for this lock.
		timer = new Timer();
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				onTimeout();				
			}
		}, timeoutMillis);
		
	}
	
	// Drops the first earlier bid of this bidder, if any
	private void removeBid(InterstitialBidder theBidder) {
		int curr = 0;
		while (curr < bids.size()) {
			AuctionBid b = bids.get(curr);
			if (b.bidder == theBidder) {
				GSLogger.w("Bidder already bidded " + theBidder);
				bids.remove(curr);
				break;
			} else {
				curr++;
			}
		}
	}
	
	public synchronized void onBidResult(InterstitialBidder theBidder, int theCents, Object theResultData) {
		try {
			// Under the AUCTION_FAIL_TIMEOUT test failure every result is dropped, so the auction
			// ends only through failures or the timeout.
			FailureInjector.maybeFail(TestFailure.AUCTION_FAIL_TIMEOUT);
		} catch (Exception e) {
			GSLogger.d("Ignoring result due to tests");
			return;
		}
		
		GSLogger.d("BidResult " + theBidder + " for " + theCents);
		if (state != AuctionState.RUNNING) {
			GSLogger.e("Interstitial: Can't parse BidResult - we are not running: " + state);
			return;
		}
		
		// When the bidder's class matches GetWinnerForTest, its bid is forced to 99999 so that it
		// outbids the rest.
		if (theBidder.getClass() == ads.GetWinnerForTest()) {
			GSLogger.d("Setting high bid for test");
			theCents = 99999;
		}
		
		
		// With one entry per bidder, the count below counts distinct bidders: in a three-bidder
		// slot, A answering twice and B once leaves two entries, so the auction goes on.
		removeBid(theBidder);
		bids.add(new AuctionBid(theBidder, slot, theCents, theResultData, BidState.FINISHED));
		
		if (bids.size() >= slot.GetBidders().size()) {
			finishAuction();
		}
	}

	public synchronized void onBidFailed(InterstitialBidder theBidder, String theReason) {
		// The failure is sent to stats even when the auction is no longer running.
		stats.OnBidderFailed(slot.GetID(), theBidder.getName(), theReason);		
		GSLogger.d("BidFailed " + theReason + " for " + theBidder);
		if (state != AuctionState.RUNNING) {
			GSLogger.e("Can't parse BidResult - we are not running: " + state);
			return;
		}
		
		removeBid(theBidder);
		bids.add(new AuctionBid(theBidder, slot, 0, null, BidState.FAILED));
		
		if (bids.size() >= slot.GetBidders().size()) {
			finishAuction();
		}
	}
	
}
