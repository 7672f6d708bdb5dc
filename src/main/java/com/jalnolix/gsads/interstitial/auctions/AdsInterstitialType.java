package com.jalnolix.gsads.interstitial.auctions;

/**
 * Which ads a PrepareInterstitial call asks for: ANY admits both kinds.
 */
public enum AdsInterstitialType { INTERSTITIAL, NATIVE, ANY }
