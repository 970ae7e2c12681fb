/*
 * Stand-in for android-maps-utils' GeoJSON support (com.google.maps.android:android-maps-utils),
 * which is built against the real Maps SDK and can't be paired with the maps stand-in here. Reads
 * the features of a GeoJSON FeatureCollection or Feature and their properties; the app never puts
 * the layer on a map.
 */
package com.google.maps.android.geojson;

import com.google.android.gms.maps.GoogleMap;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The features of a GeoJSON document.
 */
public class GeoJsonLayer {

    private final List<GeoJsonFeature> features = new ArrayList<>();

    /**
     * Reads the document. The map may be null.
     */
    public GeoJsonLayer(GoogleMap map, JSONObject geoJsonFile) {
        if (geoJsonFile == null) throw new IllegalArgumentException("GeoJSON file cannot be null");
        String type = geoJsonFile.optString("type");
        // Only Feature and FeatureCollection are read, and geometries never are; a bare geometry
        // object yields no feature here, while the real parser wraps it in a feature without
        // properties.
        if ("FeatureCollection".equals(type)) {
            JSONArray array = geoJsonFile.optJSONArray("features");
            for (int index = 0; array != null && index < array.length(); index++) {
                JSONObject feature = array.optJSONObject(index);
                if (feature != null && "Feature".equals(feature.optString("type"))) this.features.add(parseFeature(feature));
            }
        } else if ("Feature".equals(type)) {
            this.features.add(parseFeature(geoJsonFile));
        }
    }

    /**
     * The features in document order.
     */
    public Iterable<GeoJsonFeature> getFeatures() {
        return this.features;
    }

    /**
     * Takes the layer off the map. The layer is never put on one, so nothing is drawn to remove.
     */
    public void removeLayerFromMap() {
    }

    private static GeoJsonFeature parseFeature(JSONObject feature) {
        Map<String, String> properties = new HashMap<>();
        JSONObject json = feature.optJSONObject("properties");
        if (json != null) {
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                properties.put(key, json.isNull(key) ? null : json.optString(key));
            }
        }
        return new GeoJsonFeature(properties);
    }
}
