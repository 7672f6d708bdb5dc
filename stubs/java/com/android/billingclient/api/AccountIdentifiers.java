// Stand-in for the Google Play Billing Library (com.android.billingclient.api): the obfuscated ids a purchase flow was launched with.
package com.android.billingclient.api;

public final class AccountIdentifiers {
    private final String obfuscatedAccountId;
    private final String obfuscatedProfileId;

    AccountIdentifiers(String obfuscatedAccountId, String obfuscatedProfileId) {
        this.obfuscatedAccountId = obfuscatedAccountId;
        this.obfuscatedProfileId = obfuscatedProfileId;
    }

    public String getObfuscatedProfileId() {
        return obfuscatedProfileId;
    }

    String getObfuscatedAccountId() {
        return obfuscatedAccountId;
    }
}
