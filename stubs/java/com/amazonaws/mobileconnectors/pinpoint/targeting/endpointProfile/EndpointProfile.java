/*
 * Stand-in for Amazon Pinpoint (aws-android-sdk-pinpoint), an analytics and targeting service
 * that can't be reached here. This device's endpoint profile: location and attributes.
 */
package com.amazonaws.mobileconnectors.pinpoint.targeting.endpointProfile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An endpoint profile.
 */
public class EndpointProfile {

    private EndpointProfileLocation location;
    private final Map<String, List<String>> attributes = new LinkedHashMap<>();

    /**
     * Sets the location.
     */
    public void setLocation(EndpointProfileLocation location) {
        this.location = location;
    }

    /**
     * Sets an attribute, replacing its earlier values.
     */
    public void addAttribute(String name, List<String> values) {
        this.attributes.put(name, values);
    }

    /**
     * The profile as JSON: {"Location": {...}, "Attributes": {name: [values]}}.
     */
    @Override
    public String toString() {
        try {
            JSONObject attributes = new JSONObject();
            for (Map.Entry<String, List<String>> entry : this.attributes.entrySet()) {
                attributes.put(entry.getKey(), new JSONArray(entry.getValue()));
            }
            return new JSONObject().put("Location", (this.location != null ? this.location.toJSONObject() : JSONObject.NULL)).put("Attributes", attributes).toString();
        } catch (JSONException e) {
            return super.toString();
        }
    }
}
