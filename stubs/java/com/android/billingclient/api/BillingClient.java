// Stand-in for the Google Play Billing Library (com.android.billingclient.api): the client. The connection
// succeeds; queries, purchase flows and consumption are answered by StandInPlayStore (the store's side), and
// every callback is posted on the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;

public class BillingClient {
    public static final class ProductType {
        public static final String INAPP = "inapp";

        private ProductType() {
        }
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
        public static final int NETWORK_ERROR = 12;

        private BillingResponseCode() {
        }
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing here, and build accepts a null listener; the real builder throws from build
         * unless pending purchases were enabled and a listener was set.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean connected;
    private volatile boolean ended;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    /**
     * The Context is ignored, though the real client needs it to bind to the Play Store's billing
     * service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    private void post(Runnable r) {
        mainHandler.post(r);
    }

    /**
     * Here the connection always succeeds on a later main-looper turn, and
     * onBillingServiceDisconnected is never called; the real client reports what the Play service
     * answers.
     */
    public void startConnection(BillingClientStateListener listener) {
        post(() -> {
            if (ended) {
                return;
            }
            connected = true;
            listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        });
    }

    public void endConnection() {
        ended = true;
        connected = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        final int code = connected ? StandInPlayStore.takeProductQueryResult() : BillingResponseCode.SERVICE_DISCONNECTED;
        post(() -> {
            if (code != BillingResponseCode.OK) {
                listener.onProductDetailsResponse(result(code, "Product details query failed"), new ArrayList<>());
                return;
            }
            listener.onProductDetailsResponse(result(code, ""), StandInPlayStore.findProducts(params.getProductList()));
        });
    }

    /**
     * The Activity is ignored and no purchase screen opens: StandInPlayStore decides the outcome
     * at once.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!connected) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED, "Service not connected");
        }

        ProductDetails product = params.getProductDetailsParamsList().get(0).getProductDetails();
        Purchase purchase = StandInPlayStore.answerPurchaseSheet(this, product, params.getObfuscatedAccountId(), params.getObfuscatedProfileId());

        if (purchase == null) {
            post(() -> purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "User canceled the purchase"), null));
        } else {
            deliver(purchase);
        }
        return result(BillingResponseCode.OK, "");
    }

    /** Hands a new or changed purchase to this client's listener, as long as the client is connected. */
    void deliver(Purchase purchase) {
        post(() -> {
            if (connected) {
                purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), Collections.singletonList(purchase));
            }
        });
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        final String token = params.getPurchaseToken();
        post(() -> {
            if (!connected) {
                listener.onConsumeResponse(result(BillingResponseCode.SERVICE_DISCONNECTED, "Service not connected"), token);
                return;
            }
            boolean consumed = StandInPlayStore.consume(token);
            listener.onConsumeResponse(consumed ? result(BillingResponseCode.OK, "") : result(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned"), token);
        });
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        post(() -> {
            if (!connected) {
                listener.onQueryPurchasesResponse(result(BillingResponseCode.SERVICE_DISCONNECTED, "Service not connected"), new ArrayList<>());
                return;
            }
            listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), StandInPlayStore.ownedPurchases(params.getProductType()));
        });
    }
}
