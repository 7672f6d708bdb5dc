/*
 * Builds an event-matching rule from JSON, made of an "event" name plus a "constraints" array.
 * Each entry becomes a check on event name, attribute, metric or time since install. matchesAll
 * passes an AdsEvent only if every check passes. Create returns a rule only when every entry
 * parsed, and null otherwise.
 */
package com.jalnolix.gsservices.stats;

import com.jalnolix.gsservices.GSServices;
import com.jalnolix.gsservices.utils.GSLogger;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatsEventConversion
{

    public String eventName;
    /**
     * Constraints are combined with AND; an empty list matches every event.
     */
    public List<Constraint> constraints = new LinkedList<>();

    /**
     * The four implementations below are inner, non-static classes, so each instance holds a
     * reference to its StatsEventConversion.
     */
    public interface Constraint{
        boolean matches (AdsEvent theEvent);
    }

    public class ConstrainEventType implements Constraint {
        protected String eventType;

        public ConstrainEventType(String theEventType)
        {
            eventType = theEventType;
        }

        public boolean matches(AdsEvent theEvent)
        {
            // Exact, case-sensitive comparison with the event's own name, without any prefix.
            boolean anRes = eventType.equals(theEvent.mEventName);
            GSLogger.d("StatsEventConversion: ConstrainEventType: IsOK: event's '"+theEvent.mEventName+"' and '"+eventType+"' = " + anRes);
            return anRes;
        }
    };

    public class ConstrainEventAttribute implements Constraint {
        protected String attributeName;
        protected String attributeValue;

        public ConstrainEventAttribute(String theAttributeName, String theAttributeValue)
        {
            attributeName = theAttributeName;
            attributeValue = theAttributeValue;
        }

        public boolean matches(AdsEvent theEvent)
        {
            for (AdsEvent.Attribute anAttr : theEvent.mAttributes) {
                // Name and value must both match on the same attribute; e.g. ("slot","a") matches
                // an event with attribute slot=a but not one with slot=b and another attribute
                // equal to a.
                boolean anRes = anAttr.mName.equals(attributeName) && anAttr.mValue.equals(attributeValue);
                GSLogger.d("StatsEventConversion: ConstrainEventAttribute: IsOK: event's '"+anAttr.mName+"' and '"+attributeName+"' = " + anRes);
                GSLogger.d("StatsEventConversion: ConstrainEventAttribute: IsOK: event's '"+anAttr.mValue+"' and '"+attributeValue+"' = " + anRes);

                if (anRes) {
                    return true;
                }
            }

            return false;
        }
    }

    public class ConstrainEventMetric implements Constraint {
        protected String metricName;
        protected int metricValue;

        public ConstrainEventMetric(String theMetricName, int theMetricValue)
        {
            metricName = theMetricName;
            metricValue = theMetricValue;
        }

        public boolean matches(AdsEvent theEvent)
        {
            for (AdsEvent.Metric aMetric : theEvent.mMetrics) {
                // Tolerance of 0.1 around the integer value: with metricValue 3, a value of 3.05
                // matches but 3.2 does not.
                boolean anRes = aMetric.mName.equals(metricName) && Math.abs(aMetric.mValue - metricValue) < 0.1;
                GSLogger.d("StatsEventConversion: ConstrainEventMetric: IsOK: event's '"+aMetric.mName+"' and '"+metricName+"' = " + anRes);
                GSLogger.d("StatsEventConversion: ConstrainEventMetric: IsOK: event's '"+aMetric.mValue+"' and '"+metricValue+"' = " + anRes);

                if (anRes) {
                    return true;
                }
            }

            return false;
        }
    }

    public class ConstrainSinceInstall implements Constraint {
        protected final int sinceInstallMinutes;
        public ConstrainSinceInstall(int theSinceInstallThresholdMinutes)
        {
            sinceInstallMinutes = theSinceInstallThresholdMinutes;
        }

        public boolean matches(AdsEvent theEvent)
        {
            GSServices aServices = GSServices.GetInstance();
            // Minutes are converted to seconds, e.g. since_install 30 calls IsFreshInstall(1800);
            // with no services instance it never matches.
            boolean anRes = aServices != null && aServices.IsFreshInstall(sinceInstallMinutes * 60);
            GSLogger.d("StatsEventConversion: ConstrainSinceInstall: IsOK: event's '"+theEvent.mEventName+"' and '"+sinceInstallMinutes+"' = " + anRes);
            return anRes;
        }
    }

    /**
     * Set once at the end of the constructor; Create uses it to decide between returning the rule
     * and null.
     */
    private final boolean valid;

    private StatsEventConversion(JSONObject theObject)
    {
        boolean isValid = false;
        try {
            // an unknown constraint type leaves the conversion invalid
            parsing:
            {
                // A missing "event" or "constraints" throws JSONException, which the catch below
                // turns into an invalid rule.
                eventName = theObject.getString("event");

                JSONArray aConstraints = theObject.getJSONArray("constraints");
                for (int aConstraintIndex = 0; aConstraintIndex<aConstraints.length(); ++aConstraintIndex)
                {
                    JSONObject anObject = aConstraints.getJSONObject(aConstraintIndex);

                    // The keys are tested in this order, so an entry with both "event_type" and
                    // "attribute" becomes an event-type constraint only.
                    if (anObject.has("event_type"))
                    {
                        constraints.add(new ConstrainEventType(anObject.getString("event_type")));
                    }
                    else if (anObject.has("attribute"))
                    {
                        // An attribute or metric entry without "value" throws and leaves the rule
                        // invalid.
                        constraints.add(new ConstrainEventAttribute(anObject.getString("attribute"), anObject.getString("value")));
                    }
                    else if (anObject.has("metric"))
                    {
                        constraints.add(new ConstrainEventMetric(anObject.getString("metric"), anObject.getInt("value")));
                    }
                    else if (anObject.has("since_install"))
                    {
                        constraints.add(new ConstrainSinceInstall(anObject.getInt("since_install")));
                    }
                    else
                    {
                        GSLogger.w("StatsEventConversion: constructor: during conversion creation found an unknown constrain type: "+anObject.toString());
                        isValid = false;
                        // Leaves the labeled block before isValid is set to true, so any unknown
                        // entry rejects the whole rule.
                        break parsing;
                    }
                }

                // Reached only when every entry was recognised and parsed.
                isValid = true;
            }
        }
        catch (Exception anException)
        {
            GSLogger.w("StatsEventConversion: constructor: Failed to load conversion: " + anException.getMessage());
        }

        valid = isValid;
        GSLogger.d("StatsEventConversion: constructor: conversion creation is valid: " + valid);
    }

    static StatsEventConversion Create(JSONObject theConfig)
    {
        StatsEventConversion aConversion = null;
        try {
            // The constructor catches its own parse errors, so this catch only covers anything
            // else that is thrown.
            aConversion = new StatsEventConversion(theConfig);
        }
        catch (Exception anException)
        {
            GSLogger.w("StatsEventConversion: Create: failed to load conversion: " + anException.getMessage());
        }

        // Returns null for invalid rules, so callers must check before use.
        if (null != aConversion && aConversion.valid) {
            GSLogger.d("StatsEventConversion: Create: conversion is non null and valid, returning it");
            return aConversion;
        }

        GSLogger.d("StatsEventConversion: Create: conversion is either null or invalid, returning null");
        return null;
    }

    public boolean matchesAll(AdsEvent theEvent)
    {
        for (Constraint aConstraint : constraints)
        {
            // Stops at the first failing constraint, so later constraints are not evaluated or
            // logged.
            if (!aConstraint.matches(theEvent))
                return false;
        }

        return true;
    }
}
