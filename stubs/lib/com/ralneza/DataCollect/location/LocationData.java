/*
 * Stand-in for the location-collection library's result: the last known location and the serving
 * cell, as JSON.
 */
package com.ralneza.DataCollect.location;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationData {

    private final JSONObject mJson = new JSONObject();

    public void setLastKnownLocation(double lat, double lng) throws JSONException {
        mJson.put("LastKnownLocationData",
                new JSONObject().put("lat", String.valueOf(lat)).put("lng", String.valueOf(lng)));
    }

    public void setCellTower(String mcc, String mnc, int lac, int cellId) throws JSONException {
        JSONObject tower = new JSONObject()
                .put("mobileCountryCode", mcc)
                .put("mobileNetworkCode", mnc)
                .put("locationAreaCode", String.valueOf(lac))
                .put("cellId", String.valueOf(cellId));
        mJson.put("GeoLocationAPI", new JSONObject().put("cellTowers", new JSONArray().put(tower)));
    }

    public JSONObject toJson() {
        return mJson;
    }
}
