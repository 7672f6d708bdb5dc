package com.jalnolix.gsservices.utils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class GSUtils {
    /**
     * URL-encodes a query parameter value as UTF-8.
     */
    public static String Encode(String theValue) {
        return URLEncoder.encode(theValue, StandardCharsets.UTF_8);
    }

    /**
     * Lower-case hex MD5 of the UTF-8 bytes, or "" if MD5 is not available.
     */
    public static String GetMD5Hash(String theValue) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(theValue.getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder();

            for (byte b : digest)
                result.append(String.format("%02x", b));

            return result.toString();
        } catch (Exception e) {
            GSLogger.e("GSUtils: GetMD5Hash: " + e.getMessage());
            return "";
        }
    }
}
