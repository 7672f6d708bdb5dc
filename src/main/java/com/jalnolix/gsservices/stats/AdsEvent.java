package com.jalnolix.gsservices.stats;

import java.util.LinkedList;
import java.util.List;

/**
 * A named analytics event with string attributes and numeric metrics. Senders put the prefix
 * before every name unless the event carries raw data.
 */
public class AdsEvent {
    public static class Attribute {
        public String mName;
        public String mValue;

        public Attribute(String theName, String theValue) {
            mName = theName;
            mValue = theValue;
        }
    }

    public static class Metric {
        public String mName;
        public double mValue;

        public Metric(String theName, double theValue) {
            mName = theName;
            mValue = theValue;
        }
    }

    public String mEventName;
    public String mPrefix = "gs";
    public boolean mRawData;
    public List<Attribute> mAttributes = new LinkedList<>();
    public List<Metric> mMetrics = new LinkedList<>();

    public AdsEvent(String theName) {
        this(theName, false);
    }

    public AdsEvent(String theName, boolean theRawData) {
        mEventName = theName;
        mRawData = theRawData;
    }

    /**
     * A copy of the attributes, metrics, prefix and raw flag under a new name.
     */
    public AdsEvent(AdsEvent theSource, String theNewName) {
        this(theNewName, theSource.mRawData);
        mPrefix = theSource.mPrefix;
        mAttributes.addAll(theSource.mAttributes);
        mMetrics.addAll(theSource.mMetrics);
    }

    public AdsEvent With(String theName, String theValue) {
        mAttributes.add(new Attribute(theName, theValue));
        return this;
    }

    public AdsEvent With(String theName, int theValue) {
        mMetrics.add(new Metric(theName, theValue));
        return this;
    }

    public AdsEvent With(String theName, boolean theValue) {
        return With(theName, String.valueOf(theValue));
    }
}
