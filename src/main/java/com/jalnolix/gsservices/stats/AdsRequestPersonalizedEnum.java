package com.jalnolix.gsservices.stats;

public enum AdsRequestPersonalizedEnum {
    UNKNOWN, PERSONALIZED, NON_PERSONALIZED
}
