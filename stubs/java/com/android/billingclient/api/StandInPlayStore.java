// Stand-in for the Google Play Store's side of Play Billing (no class of the library): the product catalogue that
// the example or a test fills, the purchase sheet's answer (the user cancels, unless a test's own call set the next
// purchase paid or pending), and the purchases the user owns until they are consumed.
package com.android.billingclient.api;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class StandInPlayStore {
    private static final List<ProductDetails> catalogue = new ArrayList<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static final Map<String, BillingClient> pendingBuyers = new HashMap<>();
    private static int nextPurchaseState = Purchase.PurchaseState.UNSPECIFIED_STATE;
    private static int nextProductQueryResult = BillingClient.BillingResponseCode.OK;

    private StandInPlayStore() {
    }

    /** Puts a one-time (INAPP) product in the catalogue, or replaces the one with the same id. */
    public static synchronized void addProduct(String productId, String title, String description, long priceAmountMicros, String currencyCode) {
        NumberFormat format = NumberFormat.getCurrencyInstance();
        format.setCurrency(Currency.getInstance(currencyCode));
        String formattedPrice = format.format(priceAmountMicros / 1000000.0);

        catalogue.removeIf(p -> p.getProductId().equals(productId));
        catalogue.add(new ProductDetails(productId, BillingClient.ProductType.INAPP, title, description,
                new ProductDetails.OneTimePurchaseOfferDetails(formattedPrice, priceAmountMicros, currencyCode)));
    }

    /** Test knob: the user pays in the next purchase sheet. */
    public static synchronized void setNextPurchasePaid() {
        nextPurchaseState = Purchase.PurchaseState.PURCHASED;
    }

    /** Test knob: the next purchase sheet ends with a payment still pending (see completePendingPurchases). */
    public static synchronized void setNextPurchasePending() {
        nextPurchaseState = Purchase.PurchaseState.PENDING;
    }

    /** Test knob: the next product details query answers this response code. */
    public static synchronized void failNextProductQuery(int responseCode) {
        nextProductQueryResult = responseCode;
    }

    /** A paid purchase made earlier (in another session or outside the app) and not consumed yet. */
    public static synchronized Purchase addOwnedPurchase(String productId, String obfuscatedId) {
        Purchase purchase = newPurchase("GPA." + UUID.randomUUID(), UUID.randomUUID().toString(), productId,
                Purchase.PurchaseState.PURCHASED, obfuscatedId, obfuscatedId);
        owned.add(purchase);
        return purchase;
    }

    /** The pending payments go through: each becomes PURCHASED and the client that launched it hears so. */
    public static void completePendingPurchases() {
        List<Purchase> completed = new ArrayList<>();
        List<BillingClient> buyers = new ArrayList<>();

        synchronized (StandInPlayStore.class) {
            for (int i = 0; i < owned.size(); i++) {
                Purchase p = owned.get(i);
                if (p.getPurchaseState() != Purchase.PurchaseState.PENDING) {
                    continue;
                }
                AccountIdentifiers ids = p.getAccountIdentifiers();
                Purchase paid = newPurchase(p.getOrderId(), p.getPurchaseToken(), p.getProducts().get(0),
                        Purchase.PurchaseState.PURCHASED, ids.getObfuscatedAccountId(), ids.getObfuscatedProfileId());
                owned.set(i, paid);
                completed.add(paid);
                buyers.add(pendingBuyers.remove(p.getPurchaseToken()));
            }
        }

        for (int i = 0; i < completed.size(); i++) {
            if (buyers.get(i) != null) {
                buyers.get(i).deliver(completed.get(i));
            }
        }
    }

    /** The purchases owned and not consumed yet, pending ones included. */
    public static synchronized List<Purchase> getOwnedPurchases() {
        return new ArrayList<>(owned);
    }

    /** Empties the catalogue and the owned purchases and drops the knobs. */
    public static synchronized void reset() {
        catalogue.clear();
        owned.clear();
        pendingBuyers.clear();
        nextPurchaseState = Purchase.PurchaseState.UNSPECIFIED_STATE;
        nextProductQueryResult = BillingClient.BillingResponseCode.OK;
    }

    static synchronized int takeProductQueryResult() {
        int result = nextProductQueryResult;
        nextProductQueryResult = BillingClient.BillingResponseCode.OK;
        return result;
    }

    static synchronized List<ProductDetails> findProducts(List<QueryProductDetailsParams.Product> products) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product wanted : products) {
            for (ProductDetails product : catalogue) {
                if (product.getProductId().equals(wanted.getProductId()) && product.getProductType().equals(wanted.getProductType())) {
                    found.add(product);
                }
            }
        }
        return found;
    }

    /** The purchase sheet: returns the new purchase, or null when the user cancels. */
    static synchronized Purchase answerPurchaseSheet(BillingClient buyer, ProductDetails product, String accountId, String profileId) {
        int state = nextPurchaseState;
        nextPurchaseState = Purchase.PurchaseState.UNSPECIFIED_STATE;

        if (state == Purchase.PurchaseState.UNSPECIFIED_STATE) {
            return null;
        }

        Purchase purchase = newPurchase("GPA." + UUID.randomUUID(), UUID.randomUUID().toString(), product.getProductId(), state, accountId, profileId);
        owned.add(purchase);
        if (state == Purchase.PurchaseState.PENDING) {
            pendingBuyers.put(purchase.getPurchaseToken(), buyer);
        }
        return purchase;
    }

    /** Consumes a paid purchase; false when the token names no owned, paid purchase. */
    static synchronized boolean consume(String purchaseToken) {
        return owned.removeIf(p -> p.getPurchaseToken().equals(purchaseToken) && p.getPurchaseState() == Purchase.PurchaseState.PURCHASED);
    }

    static synchronized List<Purchase> ownedPurchases(String productType) {
        return BillingClient.ProductType.INAPP.equals(productType) ? new ArrayList<>(owned) : new ArrayList<>();
    }

    private static Purchase newPurchase(String orderId, String token, String productId, int state, String accountId, String profileId) {
        String json;
        String signature;

        try {
            JSONObject j = new JSONObject();
            j.put("orderId", orderId);
            j.put("productId", productId);
            j.put("purchaseTime", System.currentTimeMillis());
            j.put("purchaseState", state);
            j.put("purchaseToken", token);
            j.put("quantity", 1);
            j.put("obfuscatedAccountId", accountId);
            j.put("obfuscatedProfileId", profileId);
            json = j.toString();

            // There is no Play signing key here: the signature is a digest of the purchase JSON.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8));
            signature = Base64.getEncoder().encodeToString(digest);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }

        return new Purchase(orderId, token, productId, 1, state, new AccountIdentifiers(accountId, profileId), json, signature);
    }
}
