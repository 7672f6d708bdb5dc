/*
 * Fetches an in-house bid from the bid server, picks one offer at random by weight and reports it
 * through a BidCallback. The chosen bid is kept in static fields shared by every instance, and it
 * is reused for the rest of the same day of month when neither wins nor server callbacks are
 * enabled. A per-day win count is kept in shared preferences: requestBid reloads it, recordWin
 * increments and saves it, and the count is sent with each request. Offers are filtered by
 * per-promo daily and total show caps and by whether a given package is installed or not.
 */
package com.jalnolix.gsads.mediators.gs;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.utils.GSHTTPHelper;
import com.jalnolix.gsservices.utils.GSHTTPListener;
import com.jalnolix.gsservices.utils.GSLogger;

import java.util.Calendar;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class InhouseBidder {
	/**
	 * Zero means that no bid is cached; lastDay holds the day of month on which the cached bid was
	 * chosen.
	 */
	private static int cachedCents = 0;
	private static int lastDay = 0;
	private static String cachedRequestId;
	private static String cachedImpressionId;
	private static String cachedPromoId;
	private GSIntegration integration;
	private int wins;
	private int winsDay;

	public InhouseBidder(GSIntegration theIntegration) {
		integration = theIntegration;
	}
	
	/**
	 * Synchronized with loadWins, so a save and a reload never interleave on wins and winsDay;
	 * commit writes to disk before returning, and any exception is only logged.
	 */
	public synchronized void saveWins(Context theContext) {
		try {
			SharedPreferences.Editor editor = theContext.getSharedPreferences(AdsSettings.SHARED_FILE, Context.MODE_PRIVATE).edit();
			editor.putInt("gi_wins", wins);
			editor.putInt("gi_wins_day", winsDay);
			editor.commit();
		} catch (Exception e) {
			GSLogger.w("Failed to save wins: " + e.getMessage());
		}
	}

	public synchronized void loadWins(Context theContext) {
		try {
			SharedPreferences settings = theContext.getSharedPreferences(AdsSettings.SHARED_FILE, Context.MODE_PRIVATE);
			wins = settings.getInt("gi_wins", 0);
			winsDay = settings.getInt("gi_wins_day", 0);
			
			// The stored count belongs to one day of month, and any other day resets it. For
			// example, 4 wins saved on day 12 and loaded on day 13 become 0 with winsDay 13. Only
			// the day of month is compared, so the same day in a later month keeps the old count.
			if (winsDay != getDayOfMonth()) {
				wins = 0;
				winsDay = getDayOfMonth();
			}
		} catch (Exception e) {
			GSLogger.w("Failed to load wins: " + e.getMessage());
		}
	}

	/**
	 * There is no day check here, so the saved winsDay is whatever the last loadWins set.
	 */
	public void recordWin() {
		++wins;
		try {
			saveWins(integration.getAds().GetContext());
		} catch (Exception e) {
			GSLogger.w("Failed OnWon: " + e.getMessage());
		}		
	}

	public int getDayOfMonth() {
		return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * theInstalled selects the wanted state: 1 gives true only when the package lookup succeeds, 0
	 * gives true only when it throws, and any other value gives false.
	 */
	public boolean isPackageInstalled(Context theContext, String thePackage, int theInstalled) {
		try {
			theContext.getPackageManager().getPackageInfo(thePackage, 0);

			if (theInstalled == 1) {
				return true;
			}
		} catch (Exception e) {
			if (theInstalled == 0) {
				return true;
			}
		}
		return false;		
	}	
	
	public void requestBid(final BidCallback callback) {
		String aCountry = integration.getAds().GetUser().GetUserCountry();
		loadWins(integration.getAds().GetContext());
		
		// The cached bid is replayed only when one exists, it was chosen on today's day of month,
		// and both wins and server callbacks are off.
		if (cachedCents != 0 && getDayOfMonth() == lastDay && !AdsSettings.USE_WINS && !AdsSettings.USE_SERVER_CALLBACK) {
			GSLogger.d("GIBidder: not using wins, can use cached");
			
			callback.onBid(cachedCents, cachedRequestId, cachedImpressionId, cachedPromoId);
			return;
		}
		
		// Parameters are appended directly after GS_BID_URL starting with app=, so the base URL
		// must already end with its query separator.
		String aURL = AdsSettings.GS_BID_URL
			+ "app=" + integration.getAppKey()
			+ "&user_id=" + integration.getAds().GetUser().GetUserID()
			+ "&dev_id=" + integration.getAds().GetUser().GetDeviceID()
			+ "&payer=" + ((integration.getAds().GetUser().GetUserIap()) ? 1 : 0)
			+ "&channel=" + ((integration.getAds().GetUser().GetUserOrganic()) ? "organic" : "paid")
			+ "&day=" + integration.getAds().GetUser().GetDaysSinceInstall()
			+ "&v=" + integration.getAds().GetServices().GetSDKVersion()
			+ "&country=" + aCountry
			+ "&wins=" + wins
		;
		
		GSLogger.d("Inhouse bidder cache url: " + aURL);
		
		GSHTTPHelper aHelper = new GSHTTPHelper(aURL);
		aHelper.MakeRequest(true, new GSHTTPListener() {
			@Override
			public void OnSuccess(final String theResult) {
				try {
					JSONObject aMain = new JSONObject(theResult);
					
					String aImpressionID = "";
					if (aMain.has("id")) {
						aImpressionID = aMain.getString("id");	
					}
					
					JSONArray aBids = aMain.getJSONArray("bids");
					LinkedList<Bid> aWinners = new LinkedList<Bid>();
					int aShows = 0;
					for (int i = 0; i < aBids.length(); ++i) {
						JSONObject aBid = aBids.getJSONObject(i);
						
						// Entries with "promo" are checked against the per-promo daily and global
						// caps. Without "package" they become an offer at once; with "package"
						// they fall through to the immediate path, which re-reads ecpm, daily and
						// w and applies the install check.
						boolean aImmediate = true;
						double aECPM;
						String aRequestID;
						int aWeight;
						String aPromoID = "";
						String aPackage;
						int aInstalled;
						int aDaily;
						int aTotal;
						
						if (aBid.has("promo")) {
							aImmediate = true;
							aPromoID = aBid.getString("promo");
							aECPM = aBid.getDouble("ecpm");
							aWeight = aBid.getInt("w");
							aDaily = aBid.getInt("daily");
							aTotal = aBid.getInt("total");
							
							if (integration != null) {
								int aShownCount = integration.getShowCount(aPromoID);
								int anAllShownCount = integration.getGlobalShowCount(aPromoID);
								GSLogger.d(aPromoID + " shown " + aShownCount + " times today of " + aDaily + " and global " + anAllShownCount + " from " + aTotal);
								
								if (aShownCount >= aDaily) {
									continue;
								}
								
								if (anAllShownCount >= aTotal) {
									continue;
								}
							}
							
							if (!aBid.has("package")) {
								aImmediate = false;
								Bid anOffer = new Bid();
								
								anOffer.requestId = aBid.getString("req_id");
								anOffer.weight = aWeight;
								anOffer.cents = (int)(aECPM * 100);
								anOffer.promoId = aPromoID;
								
								aWinners.add(anOffer);
							}
						}
						
						// This path handles entries without "promo" and promo entries that name a
						// package. The show count is looked up by req_id and added to aShows even
						// when the daily cap then skips the offer.
						if (aImmediate) {
							aECPM = aBid.getDouble("ecpm");
							aRequestID = aBid.getString("req_id");
							aPackage = aBid.getString("package");
							aInstalled = aBid.getInt("installed");
							aDaily = aBid.getInt("daily");
							aWeight = aBid.getInt("w");
							
							if (isPackageInstalled(integration.getAds().GetContext(), aPackage, aInstalled)) {
								if (integration != null) {
									int aShownCount = integration.getShowCount(aRequestID);
									aShows += aShownCount;
									GSLogger.d(aRequestID + " shown " + aShownCount + " times today of " + aDaily);
									
									if (aShownCount >= aDaily) {
										continue;
									}
								}
								
								Bid anOffer = new Bid();
								
								anOffer.requestId = aRequestID;
								anOffer.weight = aWeight;
								anOffer.cents = (int)(aECPM * 100);
								anOffer.packageName = aPackage;
								anOffer.installed = aInstalled;
								anOffer.dailyCap = aDaily;
								anOffer.promoId = aPromoID;
								
								aWinners.add(anOffer);
							}							
						}
					}
					
					boolean aFound = false;
					
					// The summed show count of package offers can fail the whole request even when
					// winners exist.
					if (aShows >= AdsSettings.GS_TOTAL_MAX_SHOW) {
						GSLogger.d("BidHelper Max show");
						callback.onBidFailed("No bid found");
					} else {
						if (aWinners.size() > 0) {
							int aMaxWeight = 0;
							for (Bid anOffer : aWinners) {
								aMaxWeight += anOffer.weight;
							}
							
							if (aMaxWeight > 0) {
								// Picks an offer with probability weight / total. With weights 3
								// and 1 the total is 4 and the pick is 0 to 3: a pick of 2 gives 2
								// - 3 = -1, so the first offer wins; a pick of 3 gives 0, then 0 -
								// 1 = -1, so the second offer wins.
								int aWeightPicked = (int) Math.floor((Math.random() * aMaxWeight));
								
								for (Bid anOffer : aWinners) {
									aWeightPicked -= anOffer.weight;
									if (aWeightPicked < 0) {
										aFound = true;
										// The choice is stored statically, so a later requestBid
										// on the same day can replay it without a request.
										cachedCents = anOffer.cents;
										lastDay = getDayOfMonth();
										cachedRequestId = anOffer.requestId;
										cachedImpressionId = aImpressionID;
										cachedPromoId = anOffer.promoId;
										callback.onBid(anOffer.cents, anOffer.requestId, aImpressionID, anOffer.promoId);
										break;									
									}
								}								
							}
						}
						
						if (!aFound) {
							GSLogger.d("BidHelper No bid");
							callback.onBidFailed("No bid found");
						}
					}
				} catch (Exception e) {
					GSLogger.d("BidHelper Exception");
					callback.onBidFailed(e.getMessage());
				}
			}
			
			/**
			 * The error event handler
			 * @param theReason The reason of the error
			 */
			@Override
			public void OnError(String theReason) {
				GSLogger.d("BidHelper OnError");
				callback.onBidFailed(theReason);
			}
		});		
	}
	
	private class Bid {
		public String requestId;
		public String packageName;
		public int cents;
		public int weight;
		public int installed;	
		public int dailyCap;
		public String promoId;
	}
}
