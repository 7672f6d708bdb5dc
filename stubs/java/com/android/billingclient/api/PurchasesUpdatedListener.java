// Stand-in for the Google Play Billing Library (com.android.billingclient.api): hears the outcome of purchase flows.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
