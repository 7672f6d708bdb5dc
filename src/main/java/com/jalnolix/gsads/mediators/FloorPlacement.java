/*
 * Pairs a price floor with a placement id and keeps the JSON entry that floor came from.
 * loadFloors builds the list from the "floors" settings object, reading the array stored under the
 * given id and taking "floor" and "id" from each element. sortByCountry then resets each entry's
 * floor from its stored JSON, using a country key when one is present, and sorts the list by
 * ascending floor so the highest floor is last. The ready flag is only stored and read here.
 */
package com.jalnolix.gsads.mediators;

import com.jalnolix.gsservices.settings.GSSettings;
import com.jalnolix.gsservices.utils.GSLogger;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FloorPlacement {

    public int floor;
    public String placementId;
    public boolean ready;
    /**
     * Null until setValues is called; while it is null, applyCountryFloor leaves floor unchanged.
     */
    public JSONObject values;

    public FloorPlacement(int thePrice, String thePlacementID)
    {
        floor = thePrice;
        placementId = thePlacementID;
        ready = false;
    }

    public void setReady(boolean theReady)
    {
        ready = theReady;
    }

    public boolean isReady()
    {
        return ready;
    }

    /**
     * Resets floor to the entry's default "floor" before checking the country, so a later call for
     * another country does not keep the earlier country's value. For example,
     * {"floor":50,"US":120} gives 120 for "US" and 50 for "DE". If a lookup throws, the exception
     * is ignored and floor keeps whatever was assigned before the throw.
     */
    public void applyCountryFloor(String theCountry)
    {
        if (values != null)
        {
            try
            {
                floor = values.getInt("floor");
                // A country-specific floor overrides the default one
                if (values.has(theCountry))
                {
                    floor = values.getInt(theCountry);
                    GSLogger.d("Changed floor: "+theCountry+"="+floor);
                }
            }
            catch (Exception _ex)
            {

            }
        }
    }

    public void setValues(JSONObject theValues)
    {
        values = theValues;
    }

    /**
     * Never returns null. On an exception it logs the message and returns the entries parsed
     * before the failure, which may be none.
     */
    public static List<FloorPlacement> loadFloors(GSSettings theSettings, String theID)
    {
        List<FloorPlacement> cFloors = new LinkedList<FloorPlacement>();
        try
        {
            JSONArray list = theSettings.GetSettingJSON("floors").getJSONArray(theID);
            for (int i=0;i<list.length();i++)
            {
                JSONObject value = list.getJSONObject(i);
                FloorPlacement newPlacement = new FloorPlacement(value.getInt("floor"), value.getString("id"));
                newPlacement.setValues(value);
                cFloors.add(newPlacement);
            }
        }
        catch (Exception ex)
        {
            GSLogger.d("Failed loading floors: "+ex.getMessage());
        }
        return cFloors;
    }

    /**
     * Sorts the given list in place and returns that same list. For example, floors 30, 120 and 50
     * become 30, 50 and 120.
     */
    public static List<FloorPlacement> sortByCountry(List<FloorPlacement> thePlacements, String theCountry)
    {
        for (FloorPlacement p : thePlacements)
        {
            p.applyCountryFloor(theCountry);
        }
        Collections.sort(thePlacements, new Comparator<FloorPlacement>(){
            @Override
            public int compare(FloorPlacement a, FloorPlacement b)
            {
                return a.floor - b.floor;
            }
        });
        if (!thePlacements.isEmpty())
        {
            // After the ascending sort the last element holds the highest floor.
            GSLogger.d("Sorted placements for "+theCountry+" best "+thePlacements.get(thePlacements.size()-1).floor);
        }
        return thePlacements;
    }
}
