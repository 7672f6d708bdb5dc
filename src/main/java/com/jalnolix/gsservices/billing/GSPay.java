/*
 * Runs the store-independent flow of in-app purchases, while a subclass supplies the store through
 * the abstract *Impl, price and text methods. Init opens the persistent GSPayDatabase and sets the
 * listener. Until Init has run, each public query or purchase call fails in CheckReady, which
 * raises an alert and reports a NOT_READY failure. Purchase saves the SKU before handing off to
 * PurchaseImpl. When the store later reports a request ID, OnPurchaseImplRequestIDSet ties it to
 * that SKU and, if QAPU is supported, keeps it as the SKU's open request until OnPurchaseSucceeded
 * or OnPurchaseFailed ends it. ValidatePurchaseIfNeeded records each receipt, asks the server
 * about it and parks network failures in a retry map that OnResume replays.
 */
package com.jalnolix.gsservices.billing;

import android.app.Activity;

import androidx.core.util.Pair;

import com.jalnolix.gsservices.GSServices;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.utils.GSHTTPHelper;
import com.jalnolix.gsservices.utils.GSHTTPListener;
import com.jalnolix.gsservices.utils.GSLogger;
import com.jalnolix.gsservices.utils.GSUIThreadRunnable;
import com.jalnolix.gsservices.utils.GSUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * The store-independent part of the payment system: the registered SKUs, readiness, the purchase
 * bookkeeping (mDatabase), the server validation of receipts, and the calls to the game's GSPayListener.
 * A store implementation (e.g. GSPayGoogle) does the store's side through the *Impl methods and reports
 * back through the On* methods.
 */
public abstract class GSPay
{
	/**
	 * Used for error alerts, purchase stats and the user id in the validation URL.
	 */
	protected final GSServices					mServices;
	/**
	 * Each of its methods needs the preferences that Open fetches, and only Init calls Open. This
	 * is why IsQAPUActive and OnPurchaseImplRequestIDSet test mInited before touching it.
	 */
	protected final GSPayDatabase				mDatabase = new GSPayDatabase();

	/**
	 * For tests only: a receipt the server refused then counts as a success. Nothing in the project turns it on.
	 */
	protected boolean							mServerValidationTestMode = false;

	/**
	 * It stays null until Init, so each call site here checks it before calling.
	 */
	GSPayListener								mListener = null;
	private boolean								mInited = false;
	/**
	 * The last readiness reported to the listener. It starts false, so the first Init reports true
	 * and later calls report only real changes.
	 */
	private boolean								mLastReady = false;

	/**
	 * LinkedHashSet drops duplicate registrations and keeps the order of the others. It is guarded
	 * by its own monitor, because RegisterSKU may run on any thread.
	 */
	private final Set<String>					mSKUs = new LinkedHashSet<>();								//registered SKUs
	/**
	 * Keyed by receipt, so a receipt that fails several times before the next OnResume keeps only
	 * one pending retry.
	 */
	private final Map<String, Runnable>			mValidationsToRetry = new HashMap<>();						//receipt -> validation to send again on OnResume (after a network error)
	/**
	 * Each way a validation can end (duplicate, error or answer) removes the receipt again, so a
	 * later call for it is not blocked.
	 */
	private final Set<String>					mValidating = new HashSet<>();								//receipts waiting for the server's answer

	//------------------------------------------------------------------------
	public GSPay(GSServices theServices)
	//------------------------------------------------------------------------
	{
		// CreateProductsImpl is called from this super constructor, which runs before the
		// subclass's own field initializers and constructor body. The implementation must
		// therefore not rely on state set there.
		mServices = theServices;

		// The implementation's product lock and list must exist before any product lookup.
		CreateProductsImpl();
	}

	//==========================================================================================================================================
	//scaffolding of the implementation

	protected abstract void CreateProductsImpl();
	protected abstract void ClearProductsImpl();
	/**
	 * Passed as the known products to every products-failure report below.
	 */
	protected abstract Set<String> GetAllProductsSKU();

	public abstract String GetName();
	public abstract String GetVersion();
	public abstract boolean IsSandbox();
	public abstract void SetSandbox(boolean theSandbox, boolean theFailureMode);
	public abstract boolean IsQAPUSupported();

	/**
	 * Returns false when the query couldn't start; QueryRegisteredProducts turns that into a
	 * FAILED report.
	 */
	public abstract boolean QueryRegisteredProductsImpl();
	public abstract boolean QueryProductImpl(String theSKU);
	/**
	 * Runs only after Purchase has saved theSKU as the last SKU.
	 */
	public abstract void PurchaseImpl(String theSKU);

	public abstract boolean IsAvailable(String theSKU);
	public abstract String GetPriceWithCurrency(String theSKU);
	public abstract double GetPriceAsDouble(String theSKU);
	public abstract String GetPriceAsString(String theSKU);
	public abstract String GetCurrencyUnit(String theSKU);
	public abstract String GetCurrencyCode(String theSKU);
	public abstract String GetTitle(String theSKU);
	public abstract String GetDescription(String theSKU);

	//==========================================================================================================================================
	//lifecycle

	//------------------------------------------------------------------------
	public void Init(Activity theActivity, GSPayListener theListener)
	//------------------------------------------------------------------------
	{
		GSLogger.d("GSPay [main]: Init: " + GetName() + " " + GetVersion());

		// The database is opened before mInited is set, because mInited == true is taken elsewhere
		// to mean that the database is usable.
		mDatabase.Open(theActivity);
		mListener = theListener;
		mInited = true;

		// On the first Init readiness goes from false to true, so the listener hears
		// OnReadinessChanged(true). A repeated Init reports nothing.
		OnReadinessChanged();
	}

	//------------------------------------------------------------------------
	public void OnResume()
	//------------------------------------------------------------------------
	{
		// Validations that failed on the network are sent again.
		List<Runnable> retries = new ArrayList<>(mValidationsToRetry.values());
		// The map is copied and emptied before anything runs, so a retry that fails again
		// registers itself in a fresh map instead of being wiped out or changing the map while it
		// is iterated.
		mValidationsToRetry.clear();

		GSLogger.d("GSPay [main]: OnResume: validations to retry: " + retries.size());

		for (Runnable retry : retries)
		{
			// Each retry re-enters ValidatePurchaseIfNeeded. The record is now VALIDATION_RETRY,
			// neither new nor VALIDATED, so the request is simply sent again.
			retry.run();
		}
	}

	//------------------------------------------------------------------------
	public void OnDestroy()
	//------------------------------------------------------------------------
	{
		GSLogger.d("GSPay [main]: OnDestroy");
		// Only the product data is dropped; the database and the listener stay as they are.
		ClearProductsImpl();
	}

	//------------------------------------------------------------------------
	public boolean IsReady()
	//------------------------------------------------------------------------
	{
		// Readiness here means only that Init has run. A store implementation can override this,
		// and OnReadinessChanged and CheckReady then follow its answer.
		return mInited;
	}

	//------------------------------------------------------------------------
	public String GetUnreadyReason()
	//------------------------------------------------------------------------
	{
		return mInited ? "" : "GSPay isn't initialized (Init wasn't called)";
	}

	/**
	 * Called whenever readiness may have changed; the game's listener hears each change.
	 */
	//------------------------------------------------------------------------
	protected void OnReadinessChanged()
	//------------------------------------------------------------------------
	{
		boolean ready = IsReady();

		// The listener hears only transitions, never the same state twice in a row.
		if (ready != mLastReady)
		{
			mLastReady = ready;
			GSLogger.d("GSPay [main]: OnReadinessChanged: " + ready + (ready ? "" : " (" + GetUnreadyReason() + ")"));

			if (mListener != null)
			{
				mListener.OnReadinessChanged(ready);
			}
		}
	}

	//------------------------------------------------------------------------
	private boolean CheckReady(final String theCall)
	//------------------------------------------------------------------------
	{
		if (IsReady())
		{
			return true;
		}

		// The alert carries a fixed tag. Returning false lets each caller send its own NOT_READY
		// failure to the listener.
		mServices.AlertError("GSPay [main]: " + theCall + ": called while not ready: " + GetUnreadyReason(), "gspay_call_while_not_ready");
		return false;
	}

	//==========================================================================================================================================
	//products

	//------------------------------------------------------------------------
	public void RegisterSKU(String theSKU)
	//------------------------------------------------------------------------
	{
		synchronized (mSKUs)
		{
			mSKUs.add(theSKU);
		}
	}

	//------------------------------------------------------------------------
	protected Set<String> GetSKUs()
	//------------------------------------------------------------------------
	{
		synchronized (mSKUs)
		{
			// Callers get a copy and can iterate it without the lock; the HashSet copy does not
			// keep the registration order.
			return new HashSet<>(mSKUs);
		}
	}

	/**
	 * Loads the details of every registered SKU; the listener hears OnProductsReceived or OnProductsFailed.
	 */
	//------------------------------------------------------------------------
	public void QueryRegisteredProducts()
	//------------------------------------------------------------------------
	{
		if (!CheckReady("QueryRegisteredProducts"))
		{
			// The failure is reported synchronously on the calling thread, with the
			// implementation's current products as the known ones.
			OnQueryRegisteredProductsImplFailed(GSPayFailReason.NOT_READY, GetUnreadyReason(), GetAllProductsSKU());
		}
		else if (!QueryRegisteredProductsImpl())
		{
			OnQueryRegisteredProductsImplFailed(GSPayFailReason.FAILED, "query couldn't start", GetAllProductsSKU());
		}
	}

	//------------------------------------------------------------------------
	public void QueryProduct(String theSKU)
	//------------------------------------------------------------------------
	{
		if (!CheckReady("QueryProduct '" + theSKU + "'"))
		{
			// A single-SKU query reports through the registered-products failure path, so the
			// listener gets OnProductsFailed with every known product, not just theSKU.
			OnQueryRegisteredProductsImplFailed(GSPayFailReason.NOT_READY, GetUnreadyReason(), GetAllProductsSKU());
		}
		else if (!QueryProductImpl(theSKU))
		{
			OnQueryRegisteredProductsImplFailed(GSPayFailReason.FAILED, "query couldn't start", GetAllProductsSKU());
		}
	}

	//------------------------------------------------------------------------
	protected void OnQueryRegisteredProductsImplFinished(Set<String> theProducts, boolean theHasReceived)
	//------------------------------------------------------------------------
	{
		GSLogger.d("GSPay [main]: products received: " + theProducts + " (new ones: " + theHasReceived + ")");

		if (mListener != null)
		{
			mListener.OnProductsReceived(theProducts, theHasReceived);
		}
	}

	//------------------------------------------------------------------------
	protected void OnQueryRegisteredProductsImplFailed(GSPayFailReason theReason, String theDescription, Set<String> theProducts)
	//------------------------------------------------------------------------
	{
		GSLogger.w("GSPay [main]: products query failed: " + theReason + ": " + theDescription + ", known products: " + theProducts);

		if (mListener != null)
		{
			mListener.OnProductsFailed(theReason, theDescription, theProducts);
		}
	}

	//==========================================================================================================================================
	//purchases

	/**
	 * Starts buying a SKU; the listener hears OnPurchaseSucceeded or OnPurchaseFailed.
	 */
	//------------------------------------------------------------------------
	public void Purchase(String theSKU)
	//------------------------------------------------------------------------
	{
		if (!CheckReady("Purchase '" + theSKU + "'"))
		{
			if (mListener != null)
			{
				// The receipt and request IDs are empty because no store call was made.
				mListener.OnPurchaseFailed(GSPayFailReason.NOT_READY, theSKU, "", "", GetUnreadyReason());
			}

			return;
		}

		GSLogger.d("GSPay [main]: Purchase '" + theSKU + "'");
		// It is saved before PurchaseImpl because OnPurchaseImplRequestIDSet reads it back to
		// learn which SKU the new request ID belongs to. The request ID is tied to whatever SKU
		// was saved last.
		mDatabase.SaveLastSKU(theSKU);
		PurchaseImpl(theSKU);
	}

	/**
	 * QAPU: the open purchase request of a SKU, kept from PurchaseImpl until that request succeeds or fails
	 * (also across restarts), so a purchase of the SKU asked again meanwhile carries the same request ID.
	 */
	//------------------------------------------------------------------------
	protected boolean IsQAPUActive(String theSKU)
	//------------------------------------------------------------------------
	{
		// mInited is tested first, and the && short-circuits, so the database is never read before
		// Init has opened it.
		return mInited && IsQAPUSupported() && mDatabase.GetQAPURequestID(theSKU) != null;
	}

	//------------------------------------------------------------------------
	protected String GetQAPURequestID(String theSKU)
	//------------------------------------------------------------------------
	{
		return mDatabase.GetQAPURequestID(theSKU);
	}

	//------------------------------------------------------------------------
	private void QAPUFinished(String theSKU, String theRequestID)
	//------------------------------------------------------------------------
	{
		String requestID = mDatabase.GetQAPURequestID(theSKU);

		// The open request is cleared only if it is the one finishing. If the stored request is
		// "B" and a result for an older "A" arrives, "B" stays open.
		if (requestID != null && requestID.equals(theRequestID))
		{
			mDatabase.SetQAPURequestID(theSKU, null);
		}
	}

	//------------------------------------------------------------------------
	protected void OnPurchaseImplRequestIDSet(String theRequestID)
	//------------------------------------------------------------------------
	{
		// Before Init there is no database to keep the request in.
		if (!mInited)
		{
			return;
		}

		// The SKU that Purchase saved, or "" if no purchase was ever started.
		String sku = mDatabase.GetLastSavedSKU();
		GSLogger.d("GSPay [main]: OnPurchaseImplRequestIDSet: " + sku + " -> " + theRequestID);

		mDatabase.SaveRequest(theRequestID, sku);

		if (IsQAPUSupported())
		{
			// From here on IsQAPUActive(sku) is true until QAPUFinished clears this request.
			mDatabase.SetQAPURequestID(sku, theRequestID);
		}
	}

	//------------------------------------------------------------------------
	protected void OnPurchaseSucceeded(String theSKU, int theQuantity, String theReceiptID, String theRequestID, String theJSON)
	//------------------------------------------------------------------------
	{
		GSLogger.d("GSPay [main]: OnPurchaseSucceeded: " + theSKU + " x" + theQuantity + ", receipt " + theReceiptID + ", request " + theRequestID);

		// The open request is ended before the listener runs, so a new purchase of the SKU started
		// from the callback doesn't find it still active.
		QAPUFinished(theSKU, theRequestID);

		// The raw JSON is the fallback only when parsing fails. If the object parses, optString
		// yields "" for a missing key, so a JSON without originalJSON sends "" rather than the raw
		// text.
		String purchaseData = theJSON, signature = "";

		try
		{
			JSONObject json = new JSONObject(theJSON);
			purchaseData = json.optString("originalJSON");
			signature = json.optString("signature");
		}
		catch (Exception e)
		{
			GSLogger.w("GSPay [main]: OnPurchaseSucceeded: purchase JSON isn't an object: " + e.getMessage());
		}

		// The price and currency come from the store implementation for this SKU at the time of
		// the report.
		mServices.GetStats().OnPurchase(purchaseData, signature, GetPriceAsString(theSKU), GetCurrencyCode(theSKU), theSKU, theQuantity, true, IsSandbox());

		if (mListener != null)
		{
			mListener.OnPurchaseSucceeded(theSKU, theQuantity, theReceiptID, theRequestID, theJSON);
		}
	}

	//------------------------------------------------------------------------
	protected void OnPurchaseFailed(GSPayFailReason theReason, String theSKU, String theReceiptID, String theRequestID, String theFullErrorInfo)
	//------------------------------------------------------------------------
	{
		GSLogger.w("GSPay [main]: OnPurchaseFailed: " + theReason + ": " + theSKU + ", receipt " + theReceiptID + ", request " + theRequestID + ": " + theFullErrorInfo);

		// It is ended the same way as on success, so after a failure the SKU no longer has an open
		// request with this ID.
		QAPUFinished(theSKU, theRequestID);

		if (mListener != null)
		{
			mListener.OnPurchaseFailed(theReason, theSKU, theReceiptID, theRequestID, theFullErrorInfo);
		}
	}

	/**
	 * Pair(true, why) if the receipt's record is already CONSUMED, else Pair(false, "").
	 */
	//------------------------------------------------------------------------
	protected Pair<Boolean, String> IsReceiptConsumed(String theReceiptID, String theSecondID, String theSKU)
	//------------------------------------------------------------------------
	{
		// A record whose stored second ID differs from theSecondID comes back null here, so it
		// counts as not consumed.
		GSPayPurchaseRecord record = mDatabase.GetPurchaseRecord(theReceiptID, theSecondID);

		if (record != null && record.GetStatus() == GSPayPurchaseRecordStatus.CONSUMED)
		{
			return new Pair<>(true, "Receipt '" + theReceiptID + "' of '" + theSKU + "' is already consumed");
		}

		return new Pair<>(false, "");
	}

	//==========================================================================================================================================
	//server validation

	/**
	 * Sends a receipt to the game-services server, recording it as RECEIVED first if it is new. A receipt whose
	 * record is already VALIDATED is answered as a duplicate without asking again. A network error leaves the
	 * record in VALIDATION_RETRY and the request is sent again on OnResume, so no purchase is lost to it. A receipt
	 * already waiting for the server's answer is skipped. The listener is called on the UI thread.
	 */
	//------------------------------------------------------------------------
	protected void ValidatePurchaseIfNeeded(final String theSKU, final String theReceiptID, final String theSecondID, final String theData, final String theType, final GSPayPurchaseValidatorListener theListener, final String theRequestID)
	//------------------------------------------------------------------------
	{
		// Set.add returns false if the receipt is already present. This in-flight check runs
		// before any database access.
		if (!mValidating.add(theReceiptID))
		{
			GSLogger.d("GSPay [main]: ValidatePurchaseIfNeeded: receipt '" + theReceiptID + "' is already being validated");
			return;
		}

		GSPayPurchaseRecord record = mDatabase.GetPurchaseRecord(theReceiptID, theSecondID);

		if (record == null)
		{
			// A new receipt starts as RECEIVED. An existing record in any status other than
			// VALIDATED falls through and is sent to the server again.
			mDatabase.SavePurchaseRecord(new GSPayPurchaseRecord(theReceiptID, theSecondID, theSKU, theRequestID, GSPayPurchaseRecordStatus.RECEIVED));
		}
		else if (record.GetStatus() == GSPayPurchaseRecordStatus.VALIDATED)
		{
			GSLogger.d("GSPay [main]: ValidatePurchaseIfNeeded: receipt '" + theReceiptID + "' was already validated");
			mValidating.remove(theReceiptID);
			// This answer is called directly on the calling thread, not posted like the server's
			// answers below.
			theListener.OnPurchaseDuplicate();
			return;
		}

		// "user=" is appended directly, so the configured prefix must already carry the query
		// separator. Every value is passed through GSUtils.Encode before it goes into the URL.
		String url = AdsSettings.PAY_VALIDATE_URL + "user=" + GSUtils.Encode(mServices.GetUser().GetUserID());
		url += "&type=" + GSUtils.Encode(theType) + "&sku=" + GSUtils.Encode(theSKU) + "&receipt=" + GSUtils.Encode(theReceiptID);
		url += "&q=" + GSUtils.Encode(theData);

		GSLogger.d("GSPay [main]: ValidatePurchaseIfNeeded: " + url);

		// The callbacks hand their state changes to GSUIThreadRunnable, so mValidating, the
		// database status and the retry map are changed there, not on the thread the callback runs
		// on.
		new GSHTTPHelper(url).MakeRequest(true, new GSHTTPListener()
		{
			@Override
			public void OnError(String theReason)
			{
				GSLogger.w("GSPay [main]: validation of '" + theReceiptID + "' got no answer, will retry: " + theReason);

				new GSUIThreadRunnable(() ->
				{
					mValidating.remove(theReceiptID);
					// Only a RECEIVED record moves to VALIDATION_RETRY. For a record that is
					// already VALIDATION_RETRY, the update returns false and leaves it unchanged.
					mDatabase.UpdatePurchaseStatus(theReceiptID, GSPayPurchaseRecordStatus.RECEIVED, GSPayPurchaseRecordStatus.VALIDATION_RETRY);
					// The stored lambda repeats this call with the same arguments when OnResume
					// runs it.
					mValidationsToRetry.put(theReceiptID, () -> ValidatePurchaseIfNeeded(theSKU, theReceiptID, theSecondID, theData, theType, theListener, theRequestID));
				}, 0);
			}

			@Override
			public void OnSuccess(String theResult)
			{
				String status = theResult;

				try
				{
					// The status is the "status" field of a JSON answer. If the body isn't such an
					// object, the whole body counts as the status: {"status":"DUPLICATE"} gives
					// DUPLICATE, and a bare OK body gives OK.
					status = new JSONObject(theResult).getString("status");
				}
				catch (Exception e)
				{
				}

				GSLogger.d("GSPay [main]: validation of '" + theReceiptID + "': " + status);
				final String finalStatus = status;

				new GSUIThreadRunnable(() ->
				{
					// The receipt is released before the listener runs, so the listener can start
					// another validation of it.
					mValidating.remove(theReceiptID);

					if (finalStatus.equals("OK"))
					{
						theListener.OnPurchaseValidated();
					}
					else if (finalStatus.equals("DUPLICATE"))
					{
						theListener.OnPurchaseDuplicate();
					}
					else if (finalStatus.equals("INVALID"))
					{
						theListener.OnPurchaseFailedToValidate(GSPaymentFailReason.REJECTED);
					}
					else
					{
						// Anything else is a server trouble, not an answer on the receipt.
						OnError("unexpected answer: " + finalStatus);
					}
				}, 0);
			}
		});
	}
}
