/*
 * Turns analytics events into incentive ad offers using server-configured hooks. loadHooks reads
 * the hook list from the services settings and groups each hook by event name in hooksByEvent.
 * onEvent walks the hooks for an incoming event in load order, skips those not ready or at their
 * show limits, and hands the first match to the listener as a displayer. A listener and an
 * integration must both be set before any event can trigger; the integration supplies cache state,
 * show counters and displayer targets.
 */
package com.jalnolix.gsads;

import com.jalnolix.gsads.mediators.gs.PromoVideoDisplayer;
import com.jalnolix.gsads.mediators.gs.GSIntegration;
import com.jalnolix.gsads.mediators.gs.UrlAdDisplayer;
import com.jalnolix.gsads.rewarded.AdsDisplayer;
import com.jalnolix.gsservices.stats.AdsEvent;
import com.jalnolix.gsservices.utils.GSLogger;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HookManager {
    private GSAds ads;

    /**
     * Chosen by the integer "type" in hook settings by ordinal, so 0 selects rewarded and 1 a web
     * page; reordering these constants changes how stored settings are read.
     */
    public enum HookType {
        HT_REWARDED,
        HT_WEBVIEW,
    }

    public class Hook
    {
        public String eventName;
        public List<AdsEvent.Attribute> attributes;
        public List<AdsEvent.Metric> metrics;
        public List<Integer> metricDirections; // 0 = equal, 1 - greater than, -1 - less
        public HookType type;
        public String data;
        public String id;
        public int daily;
        public int total;

        /**
         * Every configured attribute and metric must be satisfied; a null list imposes no
         * condition, so a hook with neither matches any event of its name.
         */
        public boolean matches(AdsEvent theEvent) {


            if(attributes != null) for (int ix = 0; ix < attributes.size(); ix++) {
                boolean match = false;
                for (int ax = 0; ax < theEvent.mAttributes.size(); ax++) {
                    if (theEvent.mAttributes.get(ax).mName.equals(attributes.get(ix).mName)) {
                        // Only the first event attribute with the wanted name is checked; a
                        // differing value fails the hook, and a missing name fails it too.
                        if (theEvent.mAttributes.get(ax).mValue.equals(attributes.get(ix).mValue))
                        {
                            match = true;
                        }
                        break;
                    }
                }
                if (!match) return false;
            }


            if(metrics != null) for (int ix = 0; ix < metrics.size(); ix++) {
                boolean match = false;
                for (int mx = 0; mx < theEvent.mMetrics.size(); mx++) {
                    if (theEvent.mMetrics.get(mx).mName.equals(metrics.get(ix).mName)) {
                        // metricDirections is filled in step with metrics by loadHooks, so the
                        // same index gives this metric's comparison.
                        int dir = metricDirections.get(ix);
                        // Equality allows a gap under 0.1: a hook value of 5 matches an event
                        // value of 5.05 but not 5.2.
                        if (dir == 0 && Math.abs(theEvent.mMetrics.get(mx).mValue - metrics.get(ix).mValue) < 0.1)
                        {
                            match = true;
                        }
                        if (dir == 1 && theEvent.mMetrics.get(mx).mValue > metrics.get(ix).mValue)
                        {
                            match = true;
                        }
                        if (dir == -1 && theEvent.mMetrics.get(mx).mValue < metrics.get(ix).mValue)
                        {
                            match = true;
                        }
                        break;
                    }
                }
                if (!match) return false;
            }

            return true;
        }

    }

    private GSIntegration integration;
    private InsentiveListener listener;

    /**
     * Hooks keyed by event name, each list in the order the hooks were loaded; it is never
     * cleared, so loading again appends to it.
     */
    public Map<String, LinkedList<Hook>> hooksByEvent;

    public HookManager(GSAds theAds) {
        ads = theAds;
        hooksByEvent = new HashMap<String, LinkedList<Hook>>();

        integration = null;
    }

    public void onEvent(AdsEvent theEvent) {

        // Readiness is computed once per event and only gates rewarded hooks; web page hooks need
        // no cached promo.
        boolean ready = isIntegrationReady();

        if (listener == null) return;

        if (integration == null) return; // no integration attached

        if (hooksByEvent.containsKey(theEvent.mEventName)) {
            List<Hook> hooks = hooksByEvent.get(theEvent.mEventName);

            for (int ix = 0; ix < hooks.size(); ix++) {
                Hook h = hooks.get(ix);
                if (h.type == HookType.HT_REWARDED && !ready) continue;
                // Hooks without an id have no show limits and are never counted.
                if (h.id != null && !h.id.isEmpty())
                {
                    int daily = integration.getShowCount(h.id);
                    int total = integration.getGlobalShowCount(h.id);
                    // A hook is skipped once a count reaches its limit. With daily 3, it passes
                    // at a count of 2 and not at 3.
                    if (daily >= h.daily || total >= h.total) continue;
                }
                if (h.matches(theEvent)) {
                    GSLogger.d("!!!! Hook triggered, starting to show insentive");

                    // A web page hook is shown without calling recordShow here, unlike the
                    // rewarded branch below.
                    if (h.type == HookType.HT_WEBVIEW)
                        listener.ShowInsentive(new UrlAdDisplayer(integration, h.data, null, null, h.id));
                    else
                    {
                        if (h.id != null && !h.id.isEmpty()) integration.recordShow(h.id);
                        listener.ShowInsentive(createDisplayer(h.id));
                    }
                    // At most one hook fires per event: the first match in list order wins.
                    return;
                }
            }
        }

    }

    public void setListener(InsentiveListener theListener) {
        listener = theListener;
    }

    /**
     * The hook list comes from the "hooks" setting of the services settings; the argument is not
     * read. Each entry needs "event"; "type" requires "data", and "id" requires "daily" and
     * "total".
     */
    public void loadHooks(JSONObject theSettings) {

        GSLogger.d("Loading hooks");

        try {
            JSONArray hookList = ads.GetServices().GetSettings().GetSettingJSONArray("hooks");
            for (int i = 0; i < hookList.length(); i++) {
                JSONObject hookJSON = hookList.getJSONObject(i);

                Hook h = new Hook();
                h.eventName = hookJSON.getString("event");

                if (hookJSON.has("type")) {
                    int itype = hookJSON.getInt("type");
                    // An index outside the enum throws, which, like any other parse error, ends
                    // loading in the catch below.
                    h.type = HookType.values()[itype];
                    h.data = hookJSON.getString("data");
                } else {
                    h.type = HookType.HT_REWARDED;
                    h.data = "";
                }

                if (hookJSON.has("id")) {
                   h.id = hookJSON.getString("id");
                   h.daily = hookJSON.getInt("daily");
                   h.total = hookJSON.getInt("total");
                }

                if (hookJSON.has("a")) {
                    JSONArray attributeList = hookJSON.getJSONArray("a");
                    h.attributes = new LinkedList<AdsEvent.Attribute>();
                    for (int ax = 0; ax < attributeList.length(); ax++)
                        h.attributes.add(new AdsEvent.Attribute(attributeList.getJSONObject(ax).getString("n"), attributeList.getJSONObject(ax).getString("v")));
                }
                if (hookJSON.has("m")) {
                    JSONArray metricList = hookJSON.getJSONArray("m");
                    h.metrics = new LinkedList<AdsEvent.Metric>();
                    h.metricDirections = new LinkedList<Integer>();
                    for (int mx = 0; mx < metricList.length(); mx++)
                    {
                        // Metric thresholds are read as integers.
                        h.metrics.add(new AdsEvent.Metric(metricList.getJSONObject(mx).getString("n"), metricList.getJSONObject(mx).getInt("v")));
                        // "h" means the event value must be greater, "l" less, and any other or
                        // missing "e" means equal within the tolerance used by matches.
                        if (metricList.getJSONObject(mx).has("e")) {
                            String e = metricList.getJSONObject(mx).getString("e");
                            if (e.equals("h")) h.metricDirections.add(1);
                            else if (e.equals("l")) h.metricDirections.add(-1);
                            else h.metricDirections.add(0);
                        }
                        else h.metricDirections.add(0);
                    }
                }

                if (hooksByEvent.containsKey( h.eventName)) {
                    hooksByEvent.get(h.eventName).add(h);
                }
                else {
                    LinkedList<Hook> eventHooks = new LinkedList<Hook>();
                    eventHooks.add(h);
                    hooksByEvent.put(h.eventName, eventHooks);
                }

                GSLogger.d("Hook at "+ h.eventName);
            }
        }
        catch (Exception e) {
            // Hooks added before the failure stay registered; the rest of the list is skipped.
            GSLogger.d("Failed to load hooks: "+ e.getMessage());
        }

    }

    public void setIntegration(GSIntegration theIntegration) {
        integration = theIntegration;
    }

    public boolean isIntegrationReady() {
        if (integration != null && integration.getCache().isReady() && integration.getCache().isPlayable()) return true;
        return false;
    }

    public AdsDisplayer createDisplayer(String thePromoID) {
        return new PromoVideoDisplayer(integration, thePromoID);
    }

}
