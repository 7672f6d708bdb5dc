package com.jalnolix.gsservices.utils;

public enum AdsOrientation {
    ANY, PORTRAIT, LANDSCAPE
}
