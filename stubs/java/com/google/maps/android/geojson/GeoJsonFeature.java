/*
 * Stand-in for android-maps-utils' GeoJSON support (com.google.maps.android:android-maps-utils),
 * which is built against the real Maps SDK and can't be paired with the maps stand-in here. One
 * feature of a GeoJSON document with its properties as strings.
 */
package com.google.maps.android.geojson;

import java.util.Map;

/**
 * A GeoJSON feature.
 */
public class GeoJsonFeature {

    private final Map<String, String> properties;

    GeoJsonFeature(Map<String, String> properties) {
        this.properties = properties;
    }

    /**
     * True when the feature has the property, even with a null value.
     */
    public boolean hasProperty(String property) {
        return this.properties.containsKey(property);
    }

    /**
     * The property's value as a string (numbers in their JSON form), or null.
     */
    public String getProperty(String property) {
        return this.properties.get(property);
    }
}
