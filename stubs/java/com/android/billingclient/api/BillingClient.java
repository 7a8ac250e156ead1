// Stand-in for Google Play Billing (not served by Maven Central; no store on this machine): it answers
// unpaid. Setup finishes OK; SKU details come only for SKUs that a test offered with offerForTest,
// and a billing flow is cancelled unless a test's own payNextPurchaseForTest made it go through.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

    public static final class SkuType {
        public static final String SUBS = "subs";
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
    }

    private static final Map<String, String> offeredPeriods = new HashMap<>();
    private static String nextPurchaseToken;

    /** For tests only: the store offers this SKU with this subscription period (such as "P1M"). */
    public static void offerForTest(String sku, String subscriptionPeriod) {
        offeredPeriods.put(sku, subscriptionPeriod);
    }

    /** For tests only: the next billing flow is paid and its purchase carries this token. */
    public static void payNextPurchaseForTest(String purchaseToken) {
        nextPurchaseToken = purchaseToken;
    }

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Setup reports OK at once on the calling thread, unlike the library, which connects to
        // the Play service and answers later.
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) {
            if (offeredPeriods.containsKey(sku)) details.add(new SkuDetails(offeredPeriods.get(sku)));
        }
        detailsListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String token = nextPurchaseToken;
        nextPurchaseToken = null;
        BillingResult result = new BillingResult(token == null ? BillingResponseCode.USER_CANCELED : BillingResponseCode.OK);
        // The listener is called synchronously inside launchBillingFlow, unlike the library, which
        // opens the purchase screen and reports later.
        listener.onPurchasesUpdated(result, token == null ? null : Collections.singletonList(new Purchase(token)));
        return result;
    }
}
