/*
 * Stand-in for Amazon Pinpoint (aws-android-sdk-pinpoint), an analytics and targeting service
 * that can't be reached here. The location part of an endpoint profile.
 */
package com.amazonaws.mobileconnectors.pinpoint.targeting.endpointProfile;

import com.amazonaws.mobileconnectors.pinpoint.internal.core.PinpointContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where the device is.
 */
public class EndpointProfileLocation {

    private Double latitude;
    private Double longitude;
    private String city;
    private String region;
    private String country;

    public EndpointProfileLocation(PinpointContext context) {
    }

    /**
     * Sets the latitude.
     */
    public EndpointProfileLocation setLatitude(Double latitude) {
        this.latitude = latitude;
        return this;
    }

    /**
     * Sets the longitude.
     */
    public EndpointProfileLocation setLongitude(Double longitude) {
        this.longitude = longitude;
        return this;
    }

    /**
     * Sets the city.
     */
    public EndpointProfileLocation setCity(String city) {
        this.city = city;
        return this;
    }

    /**
     * Sets the region (prefecture).
     */
    public EndpointProfileLocation setRegion(String region) {
        this.region = region;
        return this;
    }

    /**
     * Sets the country code.
     */
    public EndpointProfileLocation setCountry(String country) {
        this.country = country;
        return this;
    }

    /**
     * The location as JSON; unset values are left out.
     */
    JSONObject toJSONObject() throws JSONException {
        return new JSONObject().putOpt("Latitude", this.latitude).putOpt("Longitude", this.longitude).putOpt("City", this.city).putOpt("Region", this.region).putOpt("Country", this.country);
    }
}
