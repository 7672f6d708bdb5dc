package com.jalnolix.gsads.banners;

/**
 * Vertical place of the banner on screen.
 */
public enum AdsBannerEnum { TOP, BOTTOM }
