package com.jalnolix.gsservices.stats;

import com.jalnolix.gsservices.utils.GSLogger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Decides which events a sender sends. Config: {"events": [names sent as they are],
 * "conversions": [StatsEventConversion configs]}. An event whose name is listed is sent; besides,
 * every conversion whose constraints all match the event sends an event of the conversion's name.
 */
public class StatsFilter {
    public String id;

    private final StatsSender mOwner;
    private final Set<String> mEvents = new HashSet<>();
    private final List<StatsEventConversion> mConversions = new LinkedList<>();

    public StatsFilter(StatsSender theOwner, String theID, JSONObject theConfig) throws Exception {
        mOwner = theOwner;
        id = theID;
        load(theConfig);
    }

    public synchronized void reset() {
        mEvents.clear();
        mConversions.clear();
    }

    public synchronized void load(JSONObject theConfig) throws Exception {
        JSONArray events = theConfig.optJSONArray("events");

        for (int i = 0; events != null && i < events.length(); ++i)
            mEvents.add(events.getString(i));

        JSONArray conversions = theConfig.optJSONArray("conversions");

        for (int i = 0; conversions != null && i < conversions.length(); ++i) {
            StatsEventConversion conversion = StatsEventConversion.Create(conversions.getJSONObject(i));

            if (conversion != null)
                mConversions.add(conversion);
        }

        GSLogger.d("StatsFilter " + id + ": " + mEvents.size() + " events, " + mConversions.size() + " conversions");
    }

    /**
     * Sends what the rules allow through the owner and returns whether anything was sent.
     */
    public boolean trySend(String theUserID, AdsEvent theEvent) {
        List<String> conversions = new LinkedList<>();
        boolean allowed;

        synchronized (this) {
            allowed = mEvents.contains(theEvent.mEventName);

            for (StatsEventConversion conversion : mConversions) {
                if (conversion.matchesAll(theEvent))
                    conversions.add(conversion.eventName);
            }
        }

        if (allowed)
            mOwner.SendEvent(theUserID, theEvent);

        for (String name : conversions) {
            GSLogger.d("StatsFilter " + id + ": conversion " + name + " from " + theEvent.mEventName);
            mOwner.SendEvent(theUserID, new AdsEvent(name));
        }

        return allowed || !conversions.isEmpty();
    }
}
