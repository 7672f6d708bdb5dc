/*
 * Connects the Google Play Billing client to the GSPay base class for one-time in-app products.
 * Init builds the billing client and its helper listeners and starts the connection. Product
 * queries fill a locked list of ProductDetails, and the price, currency, title and description
 * lookups read from that list. A purchase launches the billing flow on the UI thread, tagged with
 * a request ID. Each returned purchase then passes duplicate checks, server validation through the
 * base class, database status updates and consumption, and ends in a success or failure callback.
 * A set of in-flight request IDs stops a purchase being handled twice while its flow is open, and
 * unfinished purchases are queried again on resume and when readiness changes.
 */
package com.jalnolix.gspaygoogle;

import android.app.Activity;

import androidx.core.util.Pair;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.jalnolix.gsservices.GSServices;
import com.jalnolix.gsservices.billing.GSPay;
import com.jalnolix.gsservices.billing.GSPayFailReason;
import com.jalnolix.gsservices.billing.GSPayListener;
import com.jalnolix.gsservices.billing.GSPayPurchaseRecord;
import com.jalnolix.gsservices.billing.GSPayPurchaseRecordStatus;
import com.jalnolix.gsservices.billing.GSPayPurchaseValidatorListener;
import com.jalnolix.gsservices.billing.GSPaymentFailReason;
import com.jalnolix.gsservices.utils.GSLogger;
import com.jalnolix.gsservices.utils.GSUIThreadRunnable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Holds the billing client, the product cache shared by query callbacks and lookups, and the
 * in-flight request set. Init must run before any query, purchase or restore, because
 * mBillingClient, mActivity and the listeners are only assigned there.
 */
public class GSPayGoogle extends GSPay
{
	private final String						NAME = "Google";
	private final String						VERSION = "2.0.2 (6.0.0)";

	//services
	private Activity							mActivity = null;

	/**
	 * Filled once in the constructor with every currency the runtime knows, so GetCurrency can
	 * match a product's ISO 4217 code by scanning this set.
	 */
	private final Set<Currency>					mAllCurrencies = new HashSet<>();
	/**
	 * Lock object for mProductsAvailable. It must be created by CreateProductsImpl before any
	 * method that synchronizes on it runs.
	 */
	private Object								mProductsLock;
	/**
	 * Holds at most one entry per product ID, because HandleProductsResponse removes an entry with
	 * the same ID before appending the new one.
	 */
	private List<ProductDetails>				mProductsAvailable;															//available SKUs with their details

	/**
	 * Request IDs are added when PurchaseImpl starts a flow and removed on success or failure. If
	 * a receipt already has a database record and its request ID is still here,
	 * HandlePurchaseResponse skips it.
	 */
	private final Set<String>					mCurrentPurchaseRequests = new HashSet<>();									//keeps track of current purchase flows to prevent repeating processing while one of them still is not finished

	//purchase related
	BillingClient								mBillingClient = null;

	/**
	 * These five listeners are created anew on each Init and passed to the billing client's
	 * asynchronous calls. The class's handler methods are package-private so code in this package
	 * can reach them.
	 */
	private GSPayGooglePurchasesUpdatedListener			mPurchasesUpdatedListener;
	private GSPayGoogleBillingClientStateListener		mBillingClientStateListener;
	private GSPayGoogleProductDetailsResponseListener	mProductDetailsResponseListener;
	private GSPayGoogleConsumeResponseListener			mConsumeResponseListener;
	private GSPayGooglePurchasesResponseListener		mPurchasesResponseListener;

	//------------------------------------------------------------------------
	public GSPayGoogle(GSServices theServices)
    //------------------------------------------------------------------------
	{
		super (theServices);

		mAllCurrencies.addAll(Currency.getAvailableCurrencies());										//cache all available currencies to look them up by code
	}

	//==========================================================================================================================================
	//scaffolding

	//------------------------------------------------------------------------
	@Override
	protected void CreateProductsImpl()
	//------------------------------------------------------------------------
	{
		// The lock and the list are recreated together, so any product details loaded earlier are
		// dropped, not merged.
		mProductsLock = new Object();
		mProductsAvailable = new LinkedList<>();
	}

	//------------------------------------------------------------------------
	@Override
	protected void ClearProductsImpl()
	//------------------------------------------------------------------------
	{
		synchronized (mProductsLock)
		{
			// Unlike CreateProductsImpl, this keeps the same list and lock objects and only
			// empties the list.
			mProductsAvailable.clear();
		}
	}

	//------------------------------------------------------------------------
	@Override
	protected Set<String> GetAllProductsSKU()
	//------------------------------------------------------------------------
	{
		// Returns a new set built under the lock, so the caller can use it after the lock is
		// released. Before any product arrives the set is empty.
		Set<String> products = new HashSet<>();

		synchronized (mProductsLock)
		{
			if (mProductsAvailable != null)
			{
				for (ProductDetails product : mProductsAvailable)
				{
					products.add(product.getProductId());
				}
			}
		}

		return products;
	}

	//==========================================================================================================================================
	// some more or less common routines

	//------------------------------------------------------------------------
	@Override
	public void Init (Activity theActivity, GSPayListener theListener)
	//------------------------------------------------------------------------
	{
		//prepare subroutines
		mPurchasesUpdatedListener = new GSPayGooglePurchasesUpdatedListener(this);
		mBillingClientStateListener = new GSPayGoogleBillingClientStateListener(this);
		mProductDetailsResponseListener = new GSPayGoogleProductDetailsResponseListener(this, mServices);
		mConsumeResponseListener = new GSPayGoogleConsumeResponseListener(this);
		mPurchasesResponseListener = new GSPayGooglePurchasesResponseListener(this);

		//initialize basic entities
		mBillingClient = BillingClient.newBuilder(theActivity).setListener(mPurchasesUpdatedListener).enablePendingPurchases().build();

		//start the billing system
		mBillingClientStateListener.Start();

		// mActivity is only set here. PurchaseImpl checks it and raises an alert instead of
		// launching a flow while it is still null.
		mActivity = theActivity;

		// The base Init runs last, so anything it starts finds the billing client and listeners
		// already built.
		super.Init(theActivity, theListener);
	}

	//------------------------------------------------------------------------
	@Override
	public void OnDestroy()
	//------------------------------------------------------------------------
	{
		// Base cleanup runs first. Then the connection listener is stopped before the billing
		// client connection is ended.
		super.OnDestroy();

		//cleanup
		GSLogger.d("GSPayGoogle [main]: OnDestroy");
		mBillingClientStateListener.Stop();
		mBillingClient.endConnection();

	}

	//==========================================================================================================================================
	//main functions

	//------------------------------------------------------------------------
	@Override
	public boolean IsReady()
	//------------------------------------------------------------------------
	{
		// Readiness needs base readiness and a built, connected state listener. Before Init the
		// listener is null, and the short-circuit returns false without touching it.
		return super.IsReady() && mBillingClientStateListener != null && mBillingClientStateListener.ReadyGet();										//billing client is ready
	}

	//------------------------------------------------------------------------
	@Override
	public String GetUnreadyReason()
	//------------------------------------------------------------------------
	{
		// The checks go from the lowest layer up: no listener, then a disconnected client with its
		// stored reason, then whatever the base class reports.
		if (mBillingClientStateListener == null)
		{
			return "System is not initialized";
		}

		if (!mBillingClientStateListener.ReadyGet())
		{
			return mBillingClientStateListener.GetDisconnectReason();
		}

		return super.GetUnreadyReason();
	}

	//------------------------------------------------------------------------
	@Override
	public void SetSandbox(final boolean theSandbox, final boolean theFailureMode)
	//------------------------------------------------------------------------
	{
		// Both flags are ignored; the call only raises an alert under the given key.
		mServices.AlertError("GSPayGoogle [main]: SetSandbox: sandbox isn't controlled directly through API, refer to documentation", "gspaygoogle_setting_sandbox");
	}

	// product functions

	//------------------------------------------------------------------------
	@Override
	public boolean QueryRegisteredProductsImpl()
	//------------------------------------------------------------------------
	{
		// Copies all registered SKUs into a list and asks for them in a single request.
		return QueryProducts(new ArrayList<>(GetSKUs()));
	}

	//------------------------------------------------------------------------
	@Override
	public boolean QueryProductImpl(final String theSKU)
	//------------------------------------------------------------------------
	{
		// A single SKU takes the same path, wrapped in a one-element list.
		return QueryProducts(new ArrayList<>(Collections.singletonList(theSKU)));
	}

	//------------------------------------------------------------------------
	private boolean QueryProducts(final List<String> theSKUs)
	//------------------------------------------------------------------------
	{
		// Every SKU is requested as an INAPP product, so subscription details are not fetched by
		// this method.
		List<QueryProductDetailsParams.Product> products = new ArrayList<>();

		for (String sku : theSKUs)
		{
			products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(sku).setProductType(BillingClient.ProductType.INAPP).build());
		}

		QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(products).build();
		// The answer arrives asynchronously at mProductDetailsResponseListener. Returning true
		// only means the request was sent, not that any product was found.
		mBillingClient.queryProductDetailsAsync(queryProductDetailsParams, mProductDetailsResponseListener);

		return true;
	}

	//------------------------------------------------------------------------
	@Override
	public boolean IsAvailable(String theSKU)
	//------------------------------------------------------------------------
	{
		// Until HandleProductsResponse has stored a product, this returns false even for a valid
		// SKU.
		boolean isAvailable = GetProduct(theSKU) != null;										//instead of querying Google we have already a list of products loaded and received upon SKUs registered within this instance
		GSLogger.d("GSPayGoogle [main]: IsAvailable '" + theSKU + "': " + isAvailable);

		return isAvailable;
	}

	//------------------------------------------------------------------------
	@Override
	public String GetPriceWithCurrency(String theSKU)
	//------------------------------------------------------------------------
	{
		// Returns the store's formatted price string. Both an unknown SKU and a product without a
		// one-time offer give an empty string.
		String priceString, activeSKU = theSKU;

		ProductDetails product = GetProduct(activeSKU);

		if (product != null)
		{
			if (product.getOneTimePurchaseOfferDetails() != null)										//handle only inapp products for now
			{
				priceString = product.getOneTimePurchaseOfferDetails().getFormattedPrice();

				GSLogger.d("GSPayGoogle [main]: GetPriceWithCurrency '" + activeSKU + "': " + priceString);
			}
			else
			{
				priceString = "";
				GSLogger.d("GSPayGoogle [main]: GetPriceWithCurrency '" + activeSKU + "': item isn't a one time offer, will return empty string");
			}
		}
		else
		{
			priceString = "";
			GSLogger.w("GSPayGoogle [main]: GetPriceWithCurrency '" + activeSKU + "': trying to get an unknown product (Is SKU correct? Is product request not finished yet?)'");
		}

		return priceString;
	}

	//------------------------------------------------------------------------
	@Override
	public double GetPriceAsDouble(String theSKU)
	//------------------------------------------------------------------------
	{
		// Returns 0 when the SKU is unknown or has no one-time offer, so a missing product and a
		// price of zero give the same value.
		double price = 0;
		long priceMicros = 0;
		String activeSKU = theSKU;

		ProductDetails product = GetProduct(activeSKU);

		if (product != null)
		{
			ProductDetails.OneTimePurchaseOfferDetails offer = product.getOneTimePurchaseOfferDetails();

			if (offer != null)																										//handle only inapp products for now
			{
				priceMicros = offer.getPriceAmountMicros();
				// Prices come in micros, millionths of the currency unit. For example, 1990000
				// micros become 1.99. Dividing gives the double nearest the price, so it prints
				// without rounding error.
				price = priceMicros / 1000000.0;
			}
			else
			{
				GSLogger.d("GSPayGoogle [main]: GetPriceAsDouble '" + activeSKU + "': item isn't a one time offer, will return empty string");
			}
		}
		else
		{
			GSLogger.w("GSPayGoogle [main]: GetPriceAsDouble '" + activeSKU + "': trying to get an unknown product (Is SKU correct? Is product request not finished yet?)'");
		}

		GSLogger.d("GSPayGoogle [main]: GetPriceAsDouble '" + activeSKU + "': converted '" + priceMicros + "' -> "+ price);

		return price;
	}

	//------------------------------------------------------------------------
	@Override
	public String GetPriceAsString(String theSKU)
	//------------------------------------------------------------------------
	{
		// Built on GetPriceAsDouble, so an unknown SKU gives "0.0" here rather than an empty
		// string.
		double price = GetPriceAsDouble(theSKU);
		String priceString = "";
		String activeSKU = theSKU;

		try
		{
			// Double.toString switches to scientific notation from ten million up, so 10000000.0
			// becomes "1.0E7", while 1.99 stays "1.99".
			priceString = Double.toString(price);
		}
		catch (Exception e)
		{
			GSLogger.e("GSPayGoogle [main]: GetPriceAsString: exception converting double price '" + price + "' to string: " + e.getMessage());
		}

		GSLogger.d("GSPayGoogle [main]: GetPriceAsString '" + activeSKU + "': converted '" + price + "' -> "+ priceString);

		return priceString;
	}

	//------------------------------------------------------------------------
	@Override
	public String GetCurrencyUnit(String theSKU)
	//------------------------------------------------------------------------
	{
		// Uses the symbol for the default locale from the currency that GetCurrency matched. If
		// nothing matched, it returns an empty string.
		String currencyUnit = "";
		String activeSKU = theSKU;

		Currency currency = GetCurrency(activeSKU);

		if (currency != null)
		{
			currencyUnit = currency.getSymbol();
		}

		GSLogger.d("GSPayGoogle [main]: GetCurrencyUnit '" + activeSKU + "': " + currencyUnit);

		return currencyUnit;
	}

	//------------------------------------------------------------------------
	@Override
	public String GetCurrencyCode(String theSKU)
	//------------------------------------------------------------------------
	{
		// Returns the offer's currency code exactly as the store gives it, such as "USD", without
		// checking it against mAllCurrencies.
		String priceString, activeSKU = theSKU;

		ProductDetails product = GetProduct(activeSKU);

		if (product != null)
		{
			if (product.getOneTimePurchaseOfferDetails() != null)										//handle only inapp products for now
			{
				priceString = product.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();

				GSLogger.d("GSPayGoogle [main]: GetPriceWithCurrency '" + activeSKU + "': " + priceString);
			}
			else
			{
				priceString = "";
				GSLogger.d("GSPayGoogle [main]: GetPriceWithCurrency '" + activeSKU + "': item isn't a one time offer, will return empty string");
			}
		}
		else
		{
			priceString = "";
			GSLogger.w("GSPayGoogle [main]: GetCurrencyCode '" + activeSKU + "': trying to GetCurrency for an unknown product (Is SKU correct? Is product request not finished yet?)'");
		}

		return priceString;
	}

	//------------------------------------------------------------------------
	private Currency GetCurrency(final String theSKU)
	//------------------------------------------------------------------------
	{
		// Scans every cached currency and compares codes. It returns null for an unknown SKU, a
		// product without a one-time offer, or a code not in the set.
		Currency currency = null;
		String activeSKU = theSKU;

		ProductDetails product = GetProduct(activeSKU);

		if (product != null)
		{
			ProductDetails.OneTimePurchaseOfferDetails offer = product.getOneTimePurchaseOfferDetails();

			if (offer != null)																										//handle only inapp products for now
			{
				String currencyCode = offer.getPriceCurrencyCode();
				GSLogger.d("GSPayGoogle [main]: GetCurrency '" + activeSKU + "': currency code: " + currencyCode);

				try
				{
					for (Currency current : mAllCurrencies)
					{
						if (current.getCurrencyCode().equals(currencyCode))
						{
							currency = current;
							GSLogger.d("GSPayGoogle [main]: GetCurrency: found currency corresponding to current product: " + currency.toString());
							break;
						}
					}
				}
				catch (Exception e)
				{
					GSLogger.e("GSPayGoogle [main]: GetCurrency: exception on currency check: " + e.getMessage());
				}
			}
			else
			{
				GSLogger.d("GSPayGoogle [main]: GetCurrency '" + activeSKU + "': item isn't a one time offer, will return empty string");
			}
		}
		else
		{
			GSLogger.w("GSPayGoogle [main]: GetCurrency '" + activeSKU + "': trying to get currency for an unknown product (Is SKU correct? Is product request not finished yet?)'");
		}

		return currency;
	}

	//------------------------------------------------------------------------
	@Override
	public String GetTitle(String theSKU)
	//------------------------------------------------------------------------
	{
		// The title comes straight from the cached details. An unknown SKU falls back to an empty
		// string, and GetDescription below follows the same rule.
		String title;
		String activeSKU = theSKU;

		ProductDetails product = GetProduct(activeSKU);

		if (product != null)
		{
			title = product.getTitle();
			GSLogger.d("GSPayGoogle [main]: GetTitle '" + activeSKU + "': " + title);
		}
		else
		{
			title = "";
			GSLogger.w("GSPayGoogle [main]: GetTitle '" + activeSKU + "': trying to GetPrice for an unknown product (Is SKU correct? Is product request not finished yet?)'");
		}

		return title;
	}

	//------------------------------------------------------------------------
	@Override
	public String GetDescription(String theSKU)
	//------------------------------------------------------------------------
	{
		String description;
		String activeSKU = theSKU;

		ProductDetails product = GetProduct(activeSKU);

		if (product != null)
		{
			description = product.getDescription();
			GSLogger.d("GSPayGoogle [main]: GetDescription '" + activeSKU + "': " + description);
		}
		else
		{
			description = "";
			GSLogger.w("GSPayGoogle [main]: GetDescription '" + activeSKU + "': trying to GetPrice for an unknown product (Is SKU correct? Is product request not finished yet?)'");
		}

		return description;
	}

	// purchase functions

	//------------------------------------------------------------------------
	@Override
	public void PurchaseImpl(final String theSKU)
	//------------------------------------------------------------------------
	{
		//check if we have an active QAPU purchase - this requires a different approach to receiving request ID (in-app request ID)
		String qapuRequestID = IsQAPUActive(theSKU) ? GetQAPURequestID(theSKU) : null;
		String requestID = qapuRequestID != null ? qapuRequestID : UUID.randomUUID().toString();					//if found an active QAPU request then use it's request ID, otherwise just create a new one

		GSLogger.d("GSPayGoogle [main]: PurchaseImpl: starting for SKU: " + theSKU + ", request ID " + (qapuRequestID != null ? "restored" : "generated") + " : " + requestID);

		// The ID is marked in flight before the flow opens, so a restore response carrying the
		// same ID during the flow hits the skip in HandlePurchaseResponse.
		CurrentPurchaseRequestsAdd(requestID);
		// The chosen request ID is reported to the base class before anything is launched.
		OnPurchaseImplRequestIDSet(requestID);

		//make it actually purchase
		if (mActivity != null)
		{
			// The launch is posted to the activity's UI thread, so PurchaseImpl returns before the
			// flow starts. The outcome comes later through the listener set on the billing client.
			mActivity.runOnUiThread(() ->
			{
				GSLogger.d("GSPayGoogle [main]: PurchaseImpl: before billing flow launch");

				try
				{
					// GetProduct returns null for an SKU not yet loaded. Any exception while
					// building the params or launching becomes a DEVELOPER failure, which also
					// drops the request ID from the in-flight set.
					ProductDetails product = GetProduct(theSKU);

					List<BillingFlowParams.ProductDetailsParams> productDetailsParams = new LinkedList<>();

					productDetailsParams.add(
							BillingFlowParams.ProductDetailsParams.newBuilder()
										.setProductDetails(product)
										.build());

					// The request ID is set as both the account and the profile identifier.
					// GetRequestID later reads the profile identifier back from the returned
					// purchase, which ties that purchase to this request.
					BillingFlowParams flowParams = BillingFlowParams.newBuilder()
							.setProductDetailsParamsList(productDetailsParams)
							.setObfuscatedAccountId(requestID)
							.setObfuscatedProfileId(requestID)
							.build();

					// A non-OK launch result is only logged here; the failure is left to the
					// purchase update callback.
					BillingResult result = mBillingClient.launchBillingFlow(mActivity, flowParams);
					GSLogger.d("GSPayGoogle [main]: PurchaseImpl: launch result: " + GetResultDesc(result));
				}
				catch (Exception e)
				{
					GSLogger.e("GSPayGoogle [main]: PurchaseImpl: exception during firing a purchase flow: " + e.getMessage());
					HandlePurchaseFail(GSPayFailReason.DEVELOPER, theSKU, "", requestID, "Failed to launch purchase flow, exception: " + e.getMessage());
				}
			});
		}
		else
		{
			// Only an alert is raised on this path; no purchase callback follows from it.
			mServices.AlertError("GSPayGoogle [main]: PurchaseImpl: called without being previously initialized", "gspaygoogle_purchase_without_init");
		}
	}

	// query products overrides

	//------------------------------------------------------------------------
	void HandleProductsResponse(BillingResult theBillingResult, List<ProductDetails> theProducts)
	//------------------------------------------------------------------------
	{
		GSLogger.d("GSPayGoogle [main]: HandleProductsResponse:"
							+ "\nresult: " + GetResultDesc(theBillingResult)
							+ "\nSKUs amount: " + GetSKUs().size()
							+ "\navailable products came: " + (theProducts != null ? theProducts.size() : "'null'"));

		//handle all received SKU
		boolean hasReceived = false;

		// Incoming products are merged into the cache under the lock. For example, if the cache
		// holds A and B and the response brings B and C, B is removed and re-added, leaving A, B',
		// C.
		if (theProducts != null)
		{
			synchronized (mProductsLock)
			{
				for (ProductDetails product : theProducts)
				{
					GSLogger.d("GSPayGoogle [main]: HandleProductsResponse: product: " + product.toString());

					// Uses the overload that takes the list, since the lock is already held here.
					ProductDetails currentProduct = GetProduct(product.getProductId(), mProductsAvailable);

					GSLogger.d("GSPayGoogle [main]: HandleProductsResponse: existing product: " + currentProduct);

					//if the product is already known then replace it with the new one
					if (currentProduct != null)
					{
						GSLogger.d("GSPayGoogle [main]: HandleProductsResponse: it's an old product, but content differs, substituting the old with the new one");
						mProductsAvailable.remove(currentProduct);
					}

					mProductsAvailable.add(product);
					// Set as soon as any product arrives in this response, even when every one of
					// them replaced a cached entry.
					hasReceived = true;
				}
			}
		}

		//analyze results
		Set<String> products = GetAllProductsSKU();

		// Either way, the base class receives every SKU now cached, not only those in this
		// response. A non-OK code is first mapped through GetFailReason.
		if (theBillingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
		{
			super.OnQueryRegisteredProductsImplFinished(products, hasReceived);
		}
		else
		{
			super.OnQueryRegisteredProductsImplFailed(GetFailReason(theBillingResult.getResponseCode()), GetResultDesc(theBillingResult), products);	//passes all products known so far
		}
	}

	//------------------------------------------------------------------------
	void HandlePurchasesUpdated(BillingResult theBillingResult, List<Purchase> thePurchases)
	//------------------------------------------------------------------------
	{
		GSLogger.d("GSPayGoogle [main]: HandlePurchasesUpdated:"
				+ "\nresult: " + GetResultDesc(theBillingResult)
				+ "\nproducts amount: " + (thePurchases != null ? String.valueOf(thePurchases.size()) : "null"));

		// Each purchase is handled separately with the shared billing result. A null list still
		// goes through once with a null purchase so a failure is reported, while an empty non-null
		// list makes no call at all.
		if (thePurchases != null)
		{
			for (Purchase purchase : thePurchases)
			{
				HandlePurchaseResponse(theBillingResult, purchase);
			}
		}
		else
		{
			HandlePurchaseResponse(theBillingResult, null);
		}
	}

	//purchase overrides

	//------------------------------------------------------------------------
	void HandlePurchaseResponse(BillingResult theBillingResult, final Purchase thePurchase)
	//------------------------------------------------------------------------
	{
		//log information
		GSLogger.d("GSPayGoogle [main]: HandlePurchaseResponse:" + "\nresult: " + GetResultDesc(theBillingResult) + "\npurchase: " + GetFullResponseJSON(thePurchase) + "\nsignature: " + GetSignature(thePurchase) + "\nreceipt: " + GetReceipt(thePurchase) + "\nquantity: " + GetQuantity(thePurchase));

		//description:
		//billing result may give an error, so we handle it accordingly
		//if billing result is OK, then track purchase state from the purchase entity (purchased, pending or unspecified)

		//check purchase status for repeating calls with same receipt - a purchase flow and restoring purchases may return the same purchase
		//so listeners don't receive more than one call for a purchase that is in progress or already consumed

		GSPayPurchaseRecord record = mDatabase.GetPurchaseRecord(GetReceipt(thePurchase), "");
		// The lookup key is the order ID, or an empty string for a null purchase. A found record
		// is processed again unless its request ID is in flight or its status is CONSUMED.
		if (record != null)
		{
			GSLogger.d("GSPayGoogle [main]: HandlePurchaseResponse: purchase record found, status: " + record.GetStatus());

			// Both skip branches return without any listener callback and leave the in-flight set
			// unchanged.
			if (CurrentPurchaseRequestsCheck(GetRequestID(thePurchase)))
			{
				GSLogger.d("GSPayGoogle [main]: HandlePurchaseResponse: this purchase was already processed or in progress, so skip further operations (in most cases it's just an attempt to restore transaction alongside with an actual purchase flow)");
				return;
			}

			if (record.GetStatus() == GSPayPurchaseRecordStatus.CONSUMED)
			{
				GSLogger.d("GSPayGoogle [main]: HandlePurchaseResponse: this purchase was already processed and marked as CONSUMED, so skip further operations (in most cases it's just an attempt to restore transaction with skipped validation)");
				return;
			}

			//if the purchase record already exists and is not being processed, continue with it by pushing it to the server validation
			//so no extra actions are required
			GSLogger.d("GSPayGoogle [main]: HandlePurchaseResponse: this purchase isn't in current purchases list, so proceed with it's handling: " + mCurrentPurchaseRequests.toString());
		}
		else
		{
			GSLogger.d("GSPayGoogle [main]: HandlePurchaseResponse: no purchase record found for this receipt, proceed with processing");
		}

		//main handler
		int responseCode = theBillingResult.getResponseCode();

		// The SKU and request ID checks below only log mismatches against the database, and
		// processing continues regardless.
		if (thePurchase != null)
		{
			//check SKU matching against the current one
			String purchaseSKU = GetSKU(thePurchase), purchaseRequestID = GetRequestID(thePurchase);

			try
			{
				// If a database lookup returns null, equals throws. The catch then logs the error,
				// and the remaining checks in this block are skipped.
				String requestDBSKU = mDatabase.GetSKU(purchaseRequestID);
				if (!requestDBSKU.equals(purchaseSKU))
				{
					GSLogger.e("GSPayGoogle [main]: HandlePurchaseResponse: SKU from request saved in DB differs with one came with receipt: " + requestDBSKU + " VS " + purchaseSKU);
				}

				String lastDBSKU = mDatabase.GetLastSavedSKU();
				if (!lastDBSKU.equals(purchaseSKU))
				{
					GSLogger.e("GSPayGoogle [main]: HandlePurchaseResponse: last SKU from saved in DB differs with one came with receipt: " + lastDBSKU + " VS " + purchaseSKU);
				}
			}
			catch (Exception e)
			{
				GSLogger.e("GSPayGoogle [main]: HandlePurchaseResponse: exception on SKU check: " + e.getMessage());
			}

			try
			{
				String lastDBRequestID = mDatabase.GetLastSavedRequestID();
				if (!lastDBRequestID.equals(purchaseRequestID))
				{
					GSLogger.e("GSPayGoogle [main]: HandlePurchaseResponse: last requestID from saved in DB differs with one came with receipt: " + lastDBRequestID + " VS " + purchaseRequestID);
				}
			}
			catch (Exception e)
			{
				GSLogger.e("GSPayGoogle [main]: HandlePurchaseResponse: exception on requestID check: " + e.getMessage());
			}

			//start processing
			GSLogger.d("GSPayGoogle [main]: HandlePurchaseResponse: purchase state: " + GetStateDescription(thePurchase));

			// Only PURCHASED with an OK code reaches validation. PENDING waits for a later update
			// and leaves the request ID in flight. Every other state fails, using the last saved
			// SKU and request ID instead of the purchase's own.
			switch (thePurchase.getPurchaseState())
			{
				case Purchase.PurchaseState.UNSPECIFIED_STATE:
				{
					HandlePurchaseFail(GetFailReason(responseCode), mDatabase.GetLastSavedSKU(), "", mDatabase.GetLastSavedRequestID(), GetResultDesc(theBillingResult) + " (UNSPECIFIED_STATE)");
					break;
				}

				case Purchase.PurchaseState.PURCHASED:
				{
					if (responseCode == BillingClient.BillingResponseCode.OK)
					{
						HandleReceipt(thePurchase);
					}
					else
					{
						//purchased state but the billing result reports a failure
						HandlePurchaseFail(GetFailReason(responseCode), purchaseSKU, GetReceipt(thePurchase), purchaseRequestID, GetResultDesc(theBillingResult));
					}

					break;
				}

				case Purchase.PurchaseState.PENDING:
				{
					GSLogger.d("GSPayGoogle [main]: HandlePurchaseResponse: PENDING state so waiting for an update");
					break;
				}

				default:
				{
					HandlePurchaseFail(GetFailReason(responseCode), mDatabase.GetLastSavedSKU(), "", mDatabase.GetLastSavedRequestID(), GetResultDesc(theBillingResult) + " (unknown purchase state: " + thePurchase.getPurchaseState() + ")");
					break;
				}
			}
		}
		else
		{
			GSLogger.d("GSPayGoogle [main]: HandlePurchaseResponse: product is null, so use the last saved credentials");
			// Without a purchase there is no SKU or request ID, so the failure is reported with
			// the last SKU and request ID saved in the database.
			HandlePurchaseFail(GetFailReason(responseCode), mDatabase.GetLastSavedSKU(), "", mDatabase.GetLastSavedRequestID(), GetResultDesc(theBillingResult) + " (purchase returned is null)");
		}
	}

	//------------------------------------------------------------------------
	void HandleReceipt(final Purchase thePurchase)
	//------------------------------------------------------------------------
	{
		GSLogger.d("GSPayGoogle [main]: HandleReceipt:" + "\nSKU: " + GetSKU(thePurchase) + "\nquantity: " + GetQuantity(thePurchase) + "\nrequest: " + GetRequestID(thePurchase));

		// Set only for INAPP products, or when no cached details exist. A known non-INAPP product
		// raises an alert and is neither validated nor consumed.
		boolean validate = false;

		//check product(type) received through it's SKU, filter out anything not supported
		ProductDetails product = GetProduct(GetSKU(thePurchase));
		if (product != null)
		{
			// GetType looks the product up in the cache again. Since product is non-null here, it
			// returns that product's type.
			String productType = GetType(thePurchase);
			GSLogger.d("GSPayGoogle [main]: HandleReceipt: product type: " + productType);

			//check if this is a supported product
			if (productType.equals(BillingClient.ProductType.INAPP))
			{
				validate = true;
			}
			else
			{
				mServices.AlertError("GSPayGoogle [main]: HandleReceipt: got receipt with unsupported product type (" + productType + "): " + GetSKU(thePurchase), "gspaygoogle_unsupported_product_receipt");
			}
		}
		else
		{
			// A purchase whose SKU is not cached, for example one that arrives before product
			// details load, is still sent to validation.
			GSLogger.w("GSPayGoogle [main]: HandleReceipt: ignoring product type, hope it is a consumable inapp");
			validate = true;
		}

		//push the product for server to validate as it's a valid one
		if (validate)
		{
			HandlePurchase(thePurchase);
		}
	}

	//------------------------------------------------------------------------
	private void HandlePurchase(final Purchase thePurchase)
	//------------------------------------------------------------------------
	{
		LogPush("HandlePurchase", thePurchase);

		try
		{
			//push to the server for validation
			JSONObject jsonObject = new JSONObject();

			// The payload carries the raw purchase JSON and its signature under pay_json and
			// pay_sign. If a put fails, it is only logged and whatever was added is still sent.
			try
			{
				jsonObject.put("pay_json", GetFullResponseJSON(thePurchase));
				jsonObject.put("pay_sign", GetSignature(thePurchase));
			}
			catch (Exception e)
			{
				GSLogger.d("GSPayGoogle [main]: HandlePurchase: exception: " + e.getMessage());
			}

			// Validation goes through the base class with provider tag "gp" and the request ID.
			// Validated and duplicate results both call HandleValidationSuccess; a failure calls
			// HandleValidationFailure.
			super.ValidatePurchaseIfNeeded(GetSKU(thePurchase), GetReceipt(thePurchase), "", jsonObject.toString(), "gp", new GSPayPurchaseValidatorListener()
			{
				@Override
				public void OnPurchaseValidated()
				{
					HandleValidationSuccess(thePurchase);
				}

				@Override
				public void OnPurchaseDuplicate()
				{
					HandleValidationSuccess(thePurchase);
				}

				@Override
				public void OnPurchaseFailedToValidate(GSPaymentFailReason theReason)
				{
					HandleValidationFailure(thePurchase);
				}
			}, GetRequestID(thePurchase));
		}
		catch (Exception e)
		{
			// No callback is made on this path, so the purchase is not consumed here and its
			// request ID stays in the in-flight set.
			GSLogger.d("GSPayGoogle [main]: HandlePurchase: exception while handling (just waiting for another callback from Google to try again): " + e.getMessage());
		}
	}

	//------------------------------------------------------------------------
	private void HandlePurchaseFail(GSPayFailReason theReason, String theSKU, String theReceiptID, String theRequestID, final String theFullErrorInfo)
	//------------------------------------------------------------------------
	{
		//call back listener
		super.OnPurchaseFailed(theReason, theSKU, theReceiptID, theRequestID, theFullErrorInfo);

		// The listener is called before the request ID leaves the in-flight set. Removing an ID
		// that is not in the set is only logged.
		CurrentPurchaseRequestsRemove(theRequestID);
	}

	//------------------------------------------------------------------------
	private void HandleValidationSuccess(final Purchase thePurchase)
	//------------------------------------------------------------------------
	{
		String purchaseReceiptID = GetReceipt(thePurchase), purchaseSKU = GetSKU(thePurchase);

		// If the base class reports the receipt as already consumed, the purchase is still
		// consumed so it can be bought again, and an ALREADY_CONSUMED failure is sent with the
		// pair's second value as its text.
		Pair<Boolean, String> consumedResult = IsReceiptConsumed(purchaseReceiptID, "", purchaseSKU);
		if (consumedResult.first)
		{
			LogPush("HandleValidationSuccess: got purchase, but it's already consumed", thePurchase);
			Consume(thePurchase);

			HandlePurchaseFail(GSPayFailReason.ALREADY_CONSUMED, GetSKU(thePurchase), GetReceipt(thePurchase),GetRequestID(thePurchase), consumedResult.second);
			return;
		}

		LogPush("HandleValidationSuccess: got purchase", thePurchase);

		//update purchase status so we know that we already did all required actions to grant the purchase
		String sku;
		String requestID;

		// sku holds the order ID here, because purchase records are keyed by receipt.
		sku = purchaseReceiptID;
		// Moves the record to VALIDATED from either RECEIVED or VALIDATION_RETRY, trying each in
		// turn. If both updates fail, this is logged and processing continues.
		if (!mDatabase.UpdatePurchaseStatus(sku, GSPayPurchaseRecordStatus.RECEIVED, GSPayPurchaseRecordStatus.VALIDATED) &&
			!mDatabase.UpdatePurchaseStatus(sku, GSPayPurchaseRecordStatus.VALIDATION_RETRY, GSPayPurchaseRecordStatus.VALIDATED))
		{
			GSLogger.e("GSPayGoogle [main]: HandleValidationSuccess: cannot update status, continue anyway");
		}

		// Failure of the second step, VALIDATED to CONSUMED, is logged too. The purchase is still
		// consumed and reported as successful either way.
		if (!mDatabase.UpdatePurchaseStatus(sku, GSPayPurchaseRecordStatus.VALIDATED, GSPayPurchaseRecordStatus.CONSUMED))
		{
			GSLogger.e("GSPayGoogle [main]: HandleValidationSuccess: cannot update status, fulfill and grant access anyway (as servers response has higher priority)");
		}
		else
		{
			GSLogger.d("GSPayGoogle [main]: HandleValidationSuccess: successfully updated purchase status to CONSUMED");
		}

		//consume so this payment can be made again
		Consume(thePurchase);

		//call back to the caller
		GSLogger.d("GSPayGoogle [main]: HandleValidationSuccess: successfully paid and saved information!");

		//pass the original purchase JSON along with its signature
		String jsonString = "";

		// The success payload wraps the raw JSON and the signature as originalJSON and signature.
		// If building it throws, an empty string is passed instead.
		try
		{
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("originalJSON", GetFullResponseJSON(thePurchase));
			jsonObject.put("signature", GetSignature(thePurchase));
			jsonString = jsonObject.toString();
		}
		catch (Exception e)
		{
			GSLogger.e("GSPayGoogle [main]: HandleValidationSuccess: failed to add signature to full response JSON string: " + e.getMessage());
		}

		// The listener receives the SKU, quantity, order ID and request ID. The request ID leaves
		// the in-flight set only after that callback returns.
		requestID = GetRequestID(thePurchase);

		super.OnPurchaseSucceeded(GetSKU(thePurchase), GetQuantity(thePurchase), purchaseReceiptID, requestID, jsonString);

		//update current list
		CurrentPurchaseRequestsRemove(requestID);
	}

	//------------------------------------------------------------------------
	private void HandleValidationFailure(final Purchase thePurchase)
	//------------------------------------------------------------------------
	{
		//for test purposes
		if ((mServerValidationTestMode))
		{
			// In test mode, a failed validation takes exactly the success path, including status
			// updates and consumption.
			GSLogger.w("GSPayGoogle [main]: HandleValidationFailure: return success as server validation in test mode");
			HandleValidationSuccess(thePurchase);

			return;
		}

		String purchaseReceiptID = GetReceipt(thePurchase), purchaseSKU = GetSKU(thePurchase);

		LogPush("HandleValidationFailure", thePurchase);

		//update the state of whole purchase status
		//it will be updated in such manner, it should push former, less valued state to the high valued one

		if (mDatabase.GetPurchaseRecord(purchaseReceiptID, "") != null)
		{
			// Only a RECEIVED record is moved straight to CONSUMED. This makes a later restore of
			// the same receipt stop at the CONSUMED check in HandlePurchaseResponse.
			if (!mDatabase.UpdatePurchaseStatus(purchaseReceiptID, GSPayPurchaseRecordStatus.RECEIVED, GSPayPurchaseRecordStatus.CONSUMED))
			{
				GSLogger.e("GSPayGoogle [main]: HandleValidationFailure: cannot mark it as fulfilled (is it in received state?)");
			}
		}
		else
		{
			GSLogger.e("GSPayGoogle [main]: HandleValidationFailure: no record in database (how it was pushed to validation?)");
		}

		//call back
		Consume(thePurchase);
		// The purchase is consumed even though validation failed, and then a VERIFICATION_FAILED
		// failure is reported with its own request ID.
		HandlePurchaseFail(GSPayFailReason.VERIFICATION_FAILED, purchaseSKU, purchaseReceiptID, GetRequestID(thePurchase), "Server validation failed");
	}

	//------------------------------------------------------------------------
	private void Consume(final Purchase thePurchase)
	//------------------------------------------------------------------------
	{
		GSLogger.d("GSPayGoogle [main]: Consume: " + GetFullResponseJSON(thePurchase));

		// The token and receipt pair is registered with the consume listener before the
		// asynchronous call is made. Consuming is what lets the same in-app product be bought
		// again.
		String token = GetToken(thePurchase), receipt = GetReceipt(thePurchase);

		mConsumeResponseListener.AddReceipt(token, receipt);
		ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(token).build();

		mBillingClient.consumeAsync(consumeParams, mConsumeResponseListener);
	}

	//=================================================================
	// restoring purchases left from previous sessions (including external shop transactions made out of app)

	//------------------------------------------------------------------------
	@Override
	public void OnResume()
	//------------------------------------------------------------------------
	{
		// The restore runs here only when IsReady is true. Otherwise OnReadinessChanged starts it
		// once the client becomes ready.
		super.OnResume();

		//restore only if Google system is ready
		if (IsReady())
		{
			//restore
			RestoreTransactionsLeft();
		}
	}

	//------------------------------------------------------------------------
	@Override
	protected void OnReadinessChanged()
	//------------------------------------------------------------------------
	{
		super.OnReadinessChanged();

		if (IsReady())
		{
			//start restore on the UI thread with a small delay
			new GSUIThreadRunnable(this::RestoreTransactionsLeft, 100);
		}
	}

	//------------------------------------------------------------------------
	private void RestoreTransactionsLeft()
	//------------------------------------------------------------------------
	{
		// Only INAPP purchases are queried. The results go to mPurchasesResponseListener rather
		// than straight into HandlePurchaseResponse.
		GSLogger.d("GSPayGoogle [main]: RestoreTransactionsLeft");

		//product type is set explicitly
		mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), mPurchasesResponseListener);
	}

	//==========================================================================================================================================
	//debug logging

	//------------------------------------------------------------------------
	String LogGetPrefix(final String theFunction)
	//------------------------------------------------------------------------
	{
		// For example, "HandlePurchase" becomes "GSPayGoogle [main]: HandlePurchase: ".
		String prefix = "GSPayGoogle [main]: " + theFunction;
		prefix += ": ";

		return prefix;
	}

	//------------------------------------------------------------------------
	void LogPush(final String theFunction, final Purchase thePurchase)
	//------------------------------------------------------------------------
	{
		// Logs the SKU, order ID and request ID on separate lines. The getters it uses tolerate a
		// null purchase.
		GSLogger.d(LogGetPrefix(theFunction) + "\nSKU: " + GetSKU(thePurchase) + "\nreceipt: " + GetReceipt(thePurchase) + "\nrequest: " + GetRequestID(thePurchase));
	}

	//------------------------------------------------------------------------
	String GetResultDesc(final BillingResult theResult)
	//------------------------------------------------------------------------
	{
		// For example, USER_CANCELED with an empty debug message gives "Cancelled (code: 1:
		// USER_CANCELED) (message: )".
		String descStr = "";
		descStr += GetResponseCodeDesc(theResult.getResponseCode());

		descStr += " (message: " + theResult.getDebugMessage() + ")";

		return descStr;
	}

	//------------------------------------------------------------------------
	private String GetResponseCodeDesc(final int theResponseCode)
	//------------------------------------------------------------------------
	{
		// Only OK and USER_CANCELED get their own label; every other code is labelled Failure,
		// followed by the numeric code and its name.
		String descStr = "";

		if (theResponseCode == BillingClient.BillingResponseCode.OK)
		{
			descStr += "Success";
		}
		else if (theResponseCode == BillingClient.BillingResponseCode.USER_CANCELED)
		{
			descStr += "Cancelled";
		}
		else
		{
			descStr += "Failure";
		}

		descStr += " (code: " + theResponseCode + ": " + GetResponseCodeAsString(theResponseCode) + ")";

		return descStr;
	}

	//------------------------------------------------------------------------
	private GSPayFailReason GetFailReason(final int theStatusCode)
	//------------------------------------------------------------------------
	{
		// The default UNKNOWN is also what OK returns, after an error log, and what any unlisted
		// code returns, such as SERVICE_TIMEOUT.
		GSPayFailReason reason = GSPayFailReason.UNKNOWN;

		switch (theStatusCode)
		{
			case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED: reason = GSPayFailReason.NOT_SUPPORTED; break;
			// SERVICE_DISCONNECTED is mapped to UNKNOWN explicitly. Two codes map to NETWORK and
			// two to NOT_SUPPORTED.
			case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED: reason = GSPayFailReason.UNKNOWN; break;
			case BillingClient.BillingResponseCode.OK:
			{
				GSLogger.e("GSPayGoogle [main]: GetFailReason: trying to get fail reason for a successful status code");
				break;
			}

			case BillingClient.BillingResponseCode.USER_CANCELED: reason = GSPayFailReason.CANCELLED; break;
			case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE: reason = GSPayFailReason.NETWORK; break;
			case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE: reason = GSPayFailReason.NOT_SUPPORTED; break;
			case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE: reason = GSPayFailReason.UNAVAILABLE_SKU; break;
			case BillingClient.BillingResponseCode.DEVELOPER_ERROR: reason = GSPayFailReason.DEVELOPER; break;
			case BillingClient.BillingResponseCode.ERROR: reason = GSPayFailReason.FAILED; break;
			case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED: reason = GSPayFailReason.ALREADY_OWNED; break;
			case BillingClient.BillingResponseCode.ITEM_NOT_OWNED: reason = GSPayFailReason.NOT_OWNED; break;
			case BillingClient.BillingResponseCode.NETWORK_ERROR: reason = GSPayFailReason.NETWORK; break;

			default:
			{
				GSLogger.w("GSPayGoogle [main]: GetFailReason: trying to get fail reason for a non supported status code: " + theStatusCode);
				break;
			}
		}

		return reason;
	}

	//==========================================================================================================================================
	//helpers

	//------------------------------------------------------------------------
	private ProductDetails GetProduct(final String theSKU)
	//------------------------------------------------------------------------
	{
		// Takes the lock and then uses the list overload, so lookups never see a list halfway
		// through a merge.
		ProductDetails result;
		synchronized (mProductsLock)
		{
			result = GetProduct(theSKU, mProductsAvailable);
		}

		return result;
	}

	//------------------------------------------------------------------------
	private ProductDetails GetProduct(final String theSKU, final List<ProductDetails> theProductsAvailable)
	//------------------------------------------------------------------------
	{
		// Returns the first product whose ID equals theSKU, or null for a null list or no match. A
		// null theSKU simply matches nothing.
		ProductDetails product = null;

		if (theProductsAvailable == null)
		{
			return null;
		}

		for (ProductDetails current : theProductsAvailable)
		{
			if (current.getProductId().equals(theSKU))
			{
				product = current;
				break;
			}
		}

		return product;
	}

	//------------------------------------------------------------------------
	private String GetRequestID(final Purchase thePurchase)
	//------------------------------------------------------------------------
	{
		// Reads back the profile identifier set by PurchaseImpl. It returns an empty string for a
		// null purchase or missing account identifiers.
		String requestId;

		if (thePurchase != null)
		{
			AccountIdentifiers id = thePurchase.getAccountIdentifiers();

			if (id != null)
			{
				requestId = id.getObfuscatedProfileId();
			}
			else
			{
				requestId = "";
			}
		}
		else
		{
			requestId = "";
		}

		return requestId;
	}

	//------------------------------------------------------------------------
	private String GetReceipt(final Purchase thePurchase)
	//------------------------------------------------------------------------
	{
		// The order ID serves as the receipt and as the key for the purchase records in the
		// database throughout this class.
		return thePurchase != null ? thePurchase.getOrderId() : "";
	}

	//------------------------------------------------------------------------
	private String GetToken(final Purchase thePurchase)
	//------------------------------------------------------------------------
	{
		// The purchase token is only needed by Consume to build its ConsumeParams.
		return thePurchase != null ? thePurchase.getPurchaseToken() : "";
	}

	//------------------------------------------------------------------------
	private String GetSignature(final Purchase thePurchase)
	//------------------------------------------------------------------------
	{
		return thePurchase != null ? thePurchase.getSignature() : "";
	}

	//------------------------------------------------------------------------
	private String GetFullResponseJSON(final Purchase thePurchase)
	//------------------------------------------------------------------------
	{
		return thePurchase != null ? thePurchase.getOriginalJson() : "";
	}

	//------------------------------------------------------------------------
	private int GetQuantity(final Purchase thePurchase)
	//------------------------------------------------------------------------
	{
		// A null purchase reports a quantity of 0.
		return thePurchase != null ? thePurchase.getQuantity() : 0;
	}

	//------------------------------------------------------------------------
	private String GetSKU(final Purchase thePurchase)
	//------------------------------------------------------------------------
	{
		// Takes the first product ID. More than one raises an alert, but the first is still
		// returned. An empty product list throws at get(0), and the catch returns an empty string.
		String sku = "";

		try
		{
			if (thePurchase != null)
			{
				sku = thePurchase.getProducts().get(0);

				if (thePurchase.getProducts().size() != 1)
				{
					mServices.AlertError("GSPayGoogle [main]: GetSKU: more than one SKU within purchase: " + thePurchase.toString(), "gspaygoogle_unsupported_multiple_skus");
				}
			}
		}
		catch (Exception e)
		{
			GSLogger.d("GSPayGoogle [main]: GetSKU: exception (will return '" + sku + "'): " + e.getMessage());
		}


		return sku;
	}

	//------------------------------------------------------------------------
	private String GetType(final Purchase thePurchase)
	//------------------------------------------------------------------------
	{
		// The type comes from the cached details, not from the purchase, so a purchase whose SKU
		// is not cached gives an empty string.
		String type = "";

		if (thePurchase != null)
		{
			ProductDetails product = GetProduct(GetSKU(thePurchase));

			if (product != null)
			{
				type = product.getProductType();
			}
		}

		return type;
	}

	//------------------------------------------------------------------------
	private String GetStateDescription(final Purchase thePurchase)
	//------------------------------------------------------------------------
	{
		// An unexpected state also raises an alert, and this already happens during the state log
		// in HandlePurchaseResponse, before its switch runs.
		String desc = "";

		if (thePurchase != null)
		{
			int state = thePurchase.getPurchaseState();

			if (state == Purchase.PurchaseState.UNSPECIFIED_STATE)
			{
				desc = "UNSPECIFIED_STATE";
			}
			else if (state == Purchase.PurchaseState.PURCHASED)
			{
				desc = "PURCHASED";
			}
			else if (state == Purchase.PurchaseState.PENDING)
			{
				desc = "PENDING";
			}
			else
			{
				desc = "UNKNOWN (" + state + ")";

				mServices.AlertError("GSPayGoogle [main]: GetStateDescription: try to get desc of unknown purchase state ("+ state + ")", "gspaygoogle_unsupported_purchase_state");
			}
		}
		else
		{
			desc = "UNKNOWN (purchase is null)";
		}

		return desc;
	}

	//------------------------------------------------------------------------
	private void CurrentPurchaseRequestsAdd(final String theRequestID)
	//------------------------------------------------------------------------
	{
		// Adding an ID already present leaves the set unchanged, so a reused QAPU request ID stays
		// a single entry.
		mCurrentPurchaseRequests.add(theRequestID);
		GSLogger.d("GSPayGoogle [main]: CurrentPurchaseRequestsAdd: added request to current purchases pool: " + mCurrentPurchaseRequests.toString());
	}

	//------------------------------------------------------------------------
	private void CurrentPurchaseRequestsRemove(final String theRequestID)
	//------------------------------------------------------------------------
	{
		// Checks membership first only so that each outcome gets its own log line.
		if (mCurrentPurchaseRequests.contains(theRequestID))
		{
			GSLogger.d("GSPayGoogle [main]: CurrentPurchaseRequestsRemove: remove request '" + theRequestID + "' from current purchases pool: " + mCurrentPurchaseRequests.toString());
			GSLogger.d("GSPayGoogle [main]: CurrentPurchaseRequestsRemove: result = " + mCurrentPurchaseRequests.remove(theRequestID));
		}
		else
		{
			GSLogger.d("GSPayGoogle [main]: CurrentPurchaseRequestsRemove: cannot find purchase with request '" + theRequestID + "' in active purchases pool: " + mCurrentPurchaseRequests.toString());
		}
	}

	//------------------------------------------------------------------------
	private boolean CurrentPurchaseRequestsCheck(final String theRequestID)
	//------------------------------------------------------------------------
	{
		return mCurrentPurchaseRequests.contains(theRequestID);
	}

	//------------------------------------------------------------------------
	private String GetResponseCodeAsString(final int theResponseCode)
	//------------------------------------------------------------------------
	{
		// Each code is compared in turn. Any code outside this chain, NETWORK_ERROR among them, is
		// described as UNKNOWN.
		return theResponseCode == BillingClient.BillingResponseCode.SERVICE_TIMEOUT ? "SERVICE_TIMEOUT" :
				theResponseCode == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED ? "FEATURE_NOT_SUPPORTED" :
						theResponseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED ? "SERVICE_DISCONNECTED" :
								theResponseCode == BillingClient.BillingResponseCode.OK ? "OK" :
										theResponseCode == BillingClient.BillingResponseCode.USER_CANCELED ? "USER_CANCELED" :
												theResponseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE ? "SERVICE_UNAVAILABLE" :
														theResponseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE ? "BILLING_UNAVAILABLE" :
																theResponseCode == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE ? "ITEM_UNAVAILABLE" :
																		theResponseCode == BillingClient.BillingResponseCode.DEVELOPER_ERROR ? "DEVELOPER_ERROR" :
																				theResponseCode == BillingClient.BillingResponseCode.ERROR ? "ERROR" :
																						theResponseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED ? "ITEM_ALREADY_OWNED" :
																								theResponseCode == BillingClient.BillingResponseCode.ITEM_NOT_OWNED ? "ITEM_NOT_OWNED" : "UNKNOWN";
	}

	//------------------------------------------------------------------------
	@Override
	public String GetName()
	//------------------------------------------------------------------------
	{
		return NAME;
	}

	//------------------------------------------------------------------------
	@Override
	public String GetVersion()
	//------------------------------------------------------------------------
	{
		return VERSION;
	}

	//------------------------------------------------------------------------
	@Override
	public boolean IsSandbox()
	//------------------------------------------------------------------------
	{
		// Always false, since SetSandbox changes no state.
		return false;
	}

	//------------------------------------------------------------------------
	@Override
	public boolean IsQAPUSupported()
	//------------------------------------------------------------------------
	{
		// Reports QAPU support unconditionally.
		return true;
	}
}
