/*
 * Drives GSPayGoogle through the app start in StartHarness, backed by StandInPlayStore and the
 * harness server, and checks what reaches a GSPayListener. Each test resets the store, seeds one
 * product and starts the harness. It then waits for billing to be ready and installs a listener
 * that writes each callback as a line of text into heard, which await and count search by prefix.
 * A paid purchase goes from the store to server validation and ends as a CONSUMED record in
 * pay.mDatabase. The harness server's accepted flag, status, gate and request counter steer and
 * observe that validation. Restores on resume or launch return to purchases the store still owns.
 */
package com.jalnolix.gsservices.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.StandInPlayStore;
import com.garsanex.android.xgen.StartHarness;
import com.jalnolix.gspaygoogle.GSPayGoogle;
import com.jalnolix.gsservices.GSServices;
import com.jalnolix.gsservices.utils.GSLogger;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Billing through the start: products, purchase with its error paths, and restore of leftover purchases.
 */
@RunWith(RobolectricTestRunner.class)
public class GSPayGoogleTest {
    private static final String GEMS = "gems_100";

    private StartHarness h;
    private GSPayGoogle pay;
    /**
     * Listener callbacks write to this list while the test thread polls it, so the list is
     * concurrent and lastJson is volatile.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private volatile String lastJson;

    @Before
    public void setUp() {
        StandInPlayStore.reset();
        StandInPlayStore.addProduct(GEMS, "100 gems", "A pile of gems", 1990000, "USD");
        h = StartHarness.start();
        pay = h.activity.getPay();
        // Waits up to ten seconds for billing readiness before the listener below replaces the one
        // set by the start.
        StartHarness.idleUntil(pay::IsReady, 10000);
        ((GSPay) pay).mListener = new GSPayListener() {
            public void OnReadinessChanged(boolean r) { heard.add("ready " + r); }
            public void OnProductsReceived(Set<String> p, boolean n) { heard.add("products " + new TreeSet<>(p) + " " + n); }
            public void OnProductsFailed(GSPayFailReason r, String d, Set<String> p) { heard.add("products failed " + r + " " + new TreeSet<>(p)); }
            public void OnPurchaseSucceeded(String s, int q, String rc, String rq, String j) { heard.add("ok " + s + " " + q + " " + rc + " " + rq); lastJson = j; }
            public void OnPurchaseFailed(GSPayFailReason r, String s, String rc, String rq, String i) { heard.add("fail " + r + " " + s + " " + rq); }
        };
    }

    @After
    public void tearDown() {
        h.stop();
        StandInPlayStore.reset();
    }

    private String await(String prefix) {
        // If no line with the prefix has arrived when the wait ends, findFirst is empty and get
        // throws NoSuchElementException.
        StartHarness.idleUntil(() -> heard.stream().anyMatch(s -> s.startsWith(prefix)), 10000);
        return heard.stream().filter(s -> s.startsWith(prefix)).findFirst().get();
    }

    private long count(String prefix) {
        // Counts the lines heard so far without waiting; used to show that a callback did not
        // happen.
        return heard.stream().filter(s -> s.startsWith(prefix)).count();
    }

    private void loadProducts() {
        // One known SKU and one the store lacks; the query reports only gems_100, along with the
        // flag true.
        pay.RegisterSKU(GEMS);
        pay.RegisterSKU("not_in_store");
        pay.QueryRegisteredProducts();
        assertEquals("products [gems_100] true", await("products"));
    }

    private GSPayPurchaseRecordStatus status(String receipt) {
        // Records are looked up by receipt with an empty second key, the same empty value the
        // restore test saves records with.
        return pay.mDatabase.GetPurchaseRecord(receipt, "").GetStatus();
    }

    @Test
    public void productsLoadAndAnswerFromTheStore() {
        assertEquals("", pay.GetUnreadyReason());
        loadProducts();

        assertTrue(pay.IsAvailable(GEMS));
        assertFalse(pay.IsAvailable("not_in_store"));
        // The store price of 1990000 micros reads back as 1.99, "1.99" and "$1.99".
        assertEquals(1.99, pay.GetPriceAsDouble(GEMS), 1e-9);
        assertEquals("1.99", pay.GetPriceAsString(GEMS));
        assertEquals("$1.99", pay.GetPriceWithCurrency(GEMS));
        assertEquals("USD", pay.GetCurrencyCode(GEMS));
        assertEquals("$", pay.GetCurrencyUnit(GEMS));
        assertEquals("100 gems", pay.GetTitle(GEMS));
        assertEquals("A pile of gems", pay.GetDescription(GEMS));
        // A SKU with no product details answers a price of 0.0.
        assertEquals(0.0, pay.GetPriceAsDouble("not_in_store"), 0);

        // The new product is known only after another query, and 2490000 micros becomes 2.49.
        StandInPlayStore.addProduct("gems_250", "250 gems", "A heap of gems", 2490000, "USD");
        pay.RegisterSKU("gems_250");
        pay.QueryRegisteredProducts();
        await("products [gems_100, gems_250]");
        assertEquals(2.49, pay.GetPriceAsDouble("gems_250"), 0);
        assertEquals("2.49", pay.GetPriceAsString("gems_250"));
    }

    @Test
    public void failedQueryReportsItsReasonWithProductsKnownSoFar() {
        loadProducts();
        StandInPlayStore.addProduct("coins", "Coins", "Coins", 990000, "EUR");
        pay.RegisterSKU("coins");
        // The failure is reported as NETWORK, and the set shows only gems_100, known from the
        // earlier query; coins stays unavailable.
        StandInPlayStore.failNextProductQuery(BillingClient.BillingResponseCode.NETWORK_ERROR);

        pay.QueryRegisteredProducts();

        assertEquals("products failed NETWORK [gems_100]", await("products failed"));
        assertFalse(pay.IsAvailable("coins"));
    }

    @Test
    public void paidPurchaseIsValidatedConsumedAndGranted() {
        loadProducts();
        h.server.validationAccepted = true;
        StandInPlayStore.setNextPurchasePaid();

        pay.Purchase(GEMS);

        // The line splits as ok, SKU, quantity, receipt and request id.
        String[] ok = await("ok").split(" ");
        String receipt = ok[3], request = ok[4];
        assertEquals(GEMS, ok[1]);
        assertEquals("1", ok[2]);
        assertTrue(receipt.startsWith("GPA."));
        // The request id given to the listener is the last one saved in the database, and it maps
        // back to GEMS.
        assertEquals(pay.mDatabase.GetLastSavedRequestID(), request);
        assertEquals(GEMS, pay.mDatabase.GetSKU(request));
        assertTrue(lastJson.contains("originalJSON") && lastJson.contains(receipt) && lastJson.contains("signature"));
        // After the grant the record is CONSUMED, the store soon owns nothing, the server was
        // asked once and no failure was heard.
        assertEquals(GSPayPurchaseRecordStatus.CONSUMED, status(receipt));
        StartHarness.idleUntil(() -> StandInPlayStore.getOwnedPurchases().isEmpty(), 5000);
        assertEquals(1, h.server.validationRequests.get());
        assertEquals(0, count("fail"));
    }

    @Test
    public void purchaseErrorPaths() {
        loadProducts();

        // the user cancels: the failure carries the SKU and request of the flow
        pay.Purchase(GEMS);
        // Without setNextPurchasePaid this flow ends as CANCELLED, reported with the request id
        // saved when the flow began.
        assertEquals("fail CANCELLED " + GEMS + " " + pay.mDatabase.GetLastSavedRequestID(), await("fail CANCELLED"));

        // the server refuses the receipt: a failure, and the purchase is consumed all the same
        StandInPlayStore.setNextPurchasePaid();
        // validationAccepted is never set in this test, and the failure is expected as
        // VERIFICATION_FAILED.
        pay.Purchase(GEMS);
        await("fail VERIFICATION_FAILED " + GEMS);
        StartHarness.idleUntil(() -> StandInPlayStore.getOwnedPurchases().isEmpty(), 5000);

        // a SKU the store never described cannot start a flow
        pay.Purchase("not_in_store");
        await("fail DEVELOPER not_in_store");
        // None of the three flows above produced an ok.
        assertEquals(0, count("ok"));

        // a call before Init alerts and starts nothing
        GSPayGoogle fresh = new GSPayGoogle(GSServices.GetInstance());
        assertFalse(fresh.IsReady());
        assertEquals("System is not initialized", fresh.GetUnreadyReason());
        // Purchase checks readiness first and logs gspay_call_while_not_ready; PurchaseImpl skips
        // that check and logs its own key for a missing Init.
        fresh.Purchase(GEMS);
        assertTrue(ShadowLog.getLogsForTag(GSLogger.TAG).stream().anyMatch(l -> l.msg.contains("gspay_call_while_not_ready")));
        fresh.PurchaseImpl(GEMS);
        assertTrue(ShadowLog.getLogsForTag(GSLogger.TAG).stream().anyMatch(l -> l.msg.contains("gspaygoogle_purchase_without_init")));
    }

    @Test
    public void pendingPurchaseWaitsForItsUpdate() {
        loadProducts();
        h.server.validationAccepted = true;
        StandInPlayStore.setNextPurchasePending();

        pay.Purchase(GEMS);
        // After 300 ms nothing is reported and the server has not been asked, so a pending
        // purchase is not validated.
        StartHarness.idleFor(300);
        assertEquals(0, count("ok") + count("fail"));
        assertEquals(0, h.server.validationRequests.get());

        // Completing the pending purchase leads to validation and one ok, with no failure.
        StandInPlayStore.completePendingPurchases();
        await("ok " + GEMS);
        assertEquals(0, count("fail"));
    }

    @Test
    public void validationWithoutAnswerIsRetriedOnResumeAndGrantedOnce() {
        loadProducts();
        // A 500 leaves validation without an answer; the record moves to VALIDATION_RETRY and no
        // failure is reported.
        h.server.validationStatus = 500;
        StandInPlayStore.setNextPurchasePaid();
        pay.Purchase(GEMS);
        StartHarness.idleUntil(() -> h.server.validationRequests.get() == 1, 5000);
        // The receipt is taken from the purchase the store owns, since no listener line carries it
        // yet.
        String receipt = StandInPlayStore.getOwnedPurchases().get(0).getOrderId();
        StartHarness.idleUntil(() -> status(receipt) == GSPayPurchaseRecordStatus.VALIDATION_RETRY, 5000);
        assertEquals(0, count("fail"));

        // the restore on resume skips the purchase still in its flow; only the retry asks the server again
        h.server.validationStatus = 200;
        h.server.validationAccepted = true;
        // One validation request from the purchase and one from the retry make 2; there is still
        // just one ok.
        h.controller.pause().resume();
        await("ok " + GEMS);
        StartHarness.idleFor(300);
        assertEquals(2, h.server.validationRequests.get());
        assertEquals(1, count("ok"));
        assertEquals(0, count("fail"));
    }

    @Test
    public void restoreGrantsLeftoverPurchasesOnceAndSkipsConsumedOnes() {
        h.server.validationAccepted = true;
        // Owned in the store with the request id it was bought under, as a purchase that was never
        // consumed.
        Purchase left = StandInPlayStore.addOwnedPurchase(GEMS, "request-of-an-earlier-session");

        // two resumes restore it twice before the server answers: the second is skipped, it is granted once
        CountDownLatch gate = new CountDownLatch(1);
        // The server holds its answer until the gate opens, so both resumes restore while the
        // first validation is still waiting.
        h.server.validationGate = gate;
        h.controller.pause().resume().pause().resume();
        // One request is seen, and 300 ms more pass without a second one, before the gate opens.
        StartHarness.idleUntil(() -> h.server.validationRequests.get() == 1, 5000);
        StartHarness.idleFor(300);
        gate.countDown();
        // The grant carries the order id of the leftover purchase and its stored request id.
        assertEquals("ok " + GEMS + " 1 " + left.getOrderId() + " request-of-an-earlier-session", await("ok"));
        StartHarness.idleUntil(() -> StandInPlayStore.getOwnedPurchases().isEmpty(), 5000);
        assertEquals(1, h.server.validationRequests.get());
        assertEquals(1, count("ok"));
        assertEquals(0, count("fail"));

        // a new session restores when ready: a leftover is granted, and one whose record (kept across the
        // restart) is CONSUMED is skipped
        Purchase done = StandInPlayStore.addOwnedPurchase(GEMS, "request-2");
        // Saved as CONSUMED before the restart, so the next launch must skip this purchase.
        pay.mDatabase.SavePurchaseRecord(new GSPayPurchaseRecord(done.getOrderId(), "", GEMS, "request-2", GSPayPurchaseRecordStatus.CONSUMED));
        StandInPlayStore.addOwnedPurchase(GEMS, "request-3");
        h.stop();
        // prepare and launch are split so the new server can be set to accept before the start
        // runs.
        h = StartHarness.prepare();
        h.server.validationAccepted = true;
        h.launch();
        // Of the two leftovers only request-3 is validated and consumed, so the purchase named
        // done is the one still owned. h is now the new harness, and its server counted that
        // single request.
        StartHarness.idleUntil(() -> StandInPlayStore.getOwnedPurchases().size() == 1, 10000);
        StartHarness.idleFor(300);
        assertEquals(done.getOrderId(), StandInPlayStore.getOwnedPurchases().get(0).getOrderId());
        assertEquals(1, h.server.validationRequests.get());
    }
}
