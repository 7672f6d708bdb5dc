package com.jalnolix.gsads.consent;

/**
 * Return type of GSAds.GetConsentManager, which has no consent manager to give yet.
 */
public class ConsentManager {
}
