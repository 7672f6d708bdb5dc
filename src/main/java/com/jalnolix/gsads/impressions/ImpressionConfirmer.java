/*
 * Queues impressions and sends them to the confirm URL one at a time, oldest first, with the
 * impression and its custom values encoded as JSON in the q parameter. The state field tracks
 * whether a send is idle, in flight or waiting for a retry; recordImpression and a finishing send
 * hand that state over under the queue's lock. A failed send starts a background thread that
 * sleeps for a growing delay and then calls sendNext again. The head record is removed only after
 * the server answers OK, and the ads object is then notified with flag 1, having already been
 * notified with flag 0 on enqueue.
 */
package com.jalnolix.gsads.impressions;

import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.utils.GSHTTPHelper;
import com.jalnolix.gsservices.utils.GSHTTPListener;
import com.jalnolix.gsservices.utils.GSLogger;
import com.jalnolix.gsservices.utils.GSUtils;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class ImpressionConfirmer {
	public GSAds ads;
	
	/**
	 * Records still to be confirmed, oldest at index 0; the record being sent stays at the head
	 * until it is confirmed.
	 */
	public List<ImpressionRecord> queue;

	enum ConfirmState {
		CS_IDLE,
		CS_SENDING,
		CS_WAITING }
	
	public ConfirmState state;
	
	/**
	 * Multiplied by CONFIRM_INC before each retry sleep, capped at five times CONFIRM_TIMEOUT, and
	 * reset after a success; with a base of 10 and a factor of 2, failures in a row wait 20, 40,
	 * 50, 50 seconds.
	 */
	public int retryDelaySeconds = AdsSettings.CONFIRM_TIMEOUT;
	
	/**
	 * Checked only at the start of sendNext; when false, sending stops at idle and the queue is
	 * kept.
	 */
	public boolean canSend;
	
	/**
	 * Checked only after a retry sleep, so pause takes effect at the next retry, not on a request
	 * already sent.
	 */
	public boolean enabled;
	
	public ImpressionConfirmer(GSAds theAds) {
		ads = theAds;
		queue = new LinkedList<ImpressionRecord>();
		state = ConfirmState.CS_IDLE;
		enabled = true;
		canSend = true;
	}
	
	public void recordImpression(String theImpressionID, List<String> theCustom) {	
		GSLogger.d("New Impression: " + theImpressionID);
		// Only the first three custom values are passed and missing ones become empty strings;
		// this runs before the size check, so a dropped impression is still reported.
		ads.OnImpressionConfirm(theImpressionID, (theCustom.size() > 0 ? theCustom.get(0) : ""), (theCustom.size() > 1 ? theCustom.get(1) : ""), (theCustom.size() > 2 ? theCustom.get(2) : ""), 0);
		
		boolean idle;
		synchronized(queue) {
			// When full, the new record is dropped and the queued ones are kept.
			if (queue.size() >= AdsSettings.CONFIRM_MAX_QUEUE) {
				GSLogger.d("Confirm max queue reached");
				return;
			}
			queue.add(new ImpressionRecord(theImpressionID, theCustom));
			// Read and claimed under the queue's lock, which a finishing send also takes, so the
			// record is sent by exactly one of the two.
			idle = state == ConfirmState.CS_IDLE;
			if (idle) state = ConfirmState.CS_SENDING;
		}
		
		if (idle) {
			sendNext();
		}		
	}
	
	public void resume() {
		enabled = true;
		// Sends only from idle; while a retry thread is sleeping it does the sending itself.
		if (state == ConfirmState.CS_IDLE) {
			sendNext();
		}
	}
	
	// Backs off the retry delay (capped) and retries on a background thread
	public void scheduleRetry() {
		// The delay grows before the first sleep, so even the first retry waits longer than
		// CONFIRM_TIMEOUT when CONFIRM_INC is above 1.
		retryDelaySeconds *= AdsSettings.CONFIRM_INC;
		if (retryDelaySeconds > AdsSettings.CONFIRM_TIMEOUT*5) {
			retryDelaySeconds = AdsSettings.CONFIRM_TIMEOUT*5;
		}
		
		GSLogger.d("Will retry in " + retryDelaySeconds);
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(retryDelaySeconds * 1000);
				} catch (Exception e) {
				}
								
				// Going idle here lets a later resume, setCanSend or new impression restart
				// sending.
				if (!enabled) {
					state = ConfirmState.CS_IDLE;
				} else {
					sendNext();
				}
			}
		}).start();
	}
	
	public void sendNext() {
		ImpressionRecord rec = null;
		
		if (!canSend) {
			GSLogger.d("Can't send right now - can't load");
			state = ConfirmState.CS_IDLE;
			return;
		}
		
		synchronized(queue) {
			if (queue.size() <= 0) {
				GSLogger.d("Confirm queue empty");
				return;
			}	
			
			// The head is only read here; it is removed in OnSuccess once the server confirms it.
			rec = queue.get(0);
		}
		
		state = ConfirmState.CS_SENDING;
		
		String url = AdsSettings.CONFIRM_URL + "app=" + ads.GetProjectID();
		url +=  "&user=" + ads.GetUser().GetUserID();
	
		// If building the JSON throws, the request still goes out, without the q parameter.
		try {
			JSONObject impressionJSON = new JSONObject();
			impressionJSON.put("id", rec.impressionId);
			impressionJSON.put("user", ads.GetUser().GetUserID());
			
			JSONObject customJSON = new JSONObject();
			if (rec.custom.size() > 0) {
				customJSON.put("c0", rec.custom.get(0));
			}
			if (rec.custom.size() > 1) {
				customJSON.put("c1", rec.custom.get(1));
			}
			if (rec.custom.size() > 2) {
				customJSON.put("c2", rec.custom.get(2));
			}
			impressionJSON.put("custom", customJSON);
			
			url += "&q=" + GSUtils.Encode(impressionJSON.toString());
		} catch (Exception e) {
			GSLogger.d("Failed to prepare confirm json");
		}
		
		GSLogger.d("Impression url: " + url);
		
		GSHTTPHelper request = new GSHTTPHelper(url);
		request.MakeRequest(true, new GSHTTPListener() {

			@Override
			public void OnError(String theReason) {
				GSLogger.d("Got error while impression: " + theReason);
				state = ConfirmState.CS_WAITING;
				scheduleRetry();					
			}

			@Override
			public void OnSuccess(String theResult) {
				// A JSON body is judged by its status field; any other body is compared to OK as
				// it stands, so a plain-text OK also counts.
				try {
					JSONObject j = new JSONObject(theResult);
					theResult = j.getString("status");
				} catch (Exception e) {
				}		
				
				if (!theResult.equals("OK")) {
					GSLogger.d("Impression failed: " + theResult);
					state = ConfirmState.CS_WAITING;
					scheduleRetry();					
				} else {
					GSLogger.d("Impression recorded");
					boolean more;
					synchronized(queue) {
						// Index 0 is the record just sent, because this callback is the only place
						// records leave the queue.
						ImpressionRecord rec = queue.get(0);
						ads.OnImpressionConfirm(rec.impressionId, (rec.custom.size() > 0 ? rec.custom.get(0) : ""), (rec.custom.size() > 1 ? rec.custom.get(1) : ""), (rec.custom.size() > 2 ? rec.custom.get(2) : ""), 1);	
						queue.remove(0);
						more = queue.size() > 0;
						// Going idle inside the lock means a concurrent recordImpression either
						// sees SENDING and leaves its record to the sendNext below, or sees IDLE
						// after the removal and sends it itself.
						if (!more) state = ConfirmState.CS_IDLE;
					}
					retryDelaySeconds = AdsSettings.CONFIRM_TIMEOUT;
					
					if (more) {
						sendNext();
					}
				}				
			}
			
		});
	}
	
	public void setCanSend(boolean theCan) {
		canSend = theCan;
		if (theCan && state == ConfirmState.CS_IDLE) {
			sendNext();
		}
	}
	
	public void pause() {
		enabled = false;
	}
	
}
