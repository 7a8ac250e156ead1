// Stand-in for Google Play Billing's SKU details (see BillingClient).
package com.android.billingclient.api;

public class SkuDetails {
    private final String subscriptionPeriod;

    SkuDetails(String subscriptionPeriod) {
        this.subscriptionPeriod = subscriptionPeriod;
    }

    public String getSubscriptionPeriod() {
        return subscriptionPeriod;
    }
}
