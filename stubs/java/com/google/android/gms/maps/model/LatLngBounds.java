/*
 * Stand-in for the Google Maps SDK (play-services-maps), whose classes need the Google Play
 * services APK to initialise. A latitude/longitude rectangle with the real containment and
 * building rules (a rectangle may cross the 180th meridian).
 */
package com.google.android.gms.maps.model;

/**
 * The rectangle between a south-west and a north-east corner, edges included.
 */
public final class LatLngBounds {

    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        // Corners are not checked here, whereas the SDK throws IllegalArgumentException when the
        // southern latitude is above the northern one.
        this.southwest = southwest;
        this.northeast = northeast;
    }

    /**
     * True when the point lies inside or on the edge.
     */
    public boolean contains(LatLng point) {
        return this.southwest.latitude <= point.latitude && point.latitude <= this.northeast.latitude && containsLongitude(this.southwest.longitude, this.northeast.longitude, point.longitude);
    }

    private static boolean containsLongitude(double west, double east, double longitude) {
        if (west <= east) return west <= longitude && longitude <= east;
        return west <= longitude || longitude <= east;
    }

    /**
     * Builds the smallest bounds holding every included point.
     */
    public static final class Builder {

        private double south = Double.POSITIVE_INFINITY;
        private double north = Double.NEGATIVE_INFINITY;
        private double west = Double.NaN;
        private double east = Double.NaN;

        /**
         * Widens the bounds to hold the point. Longitude grows on the side that keeps the span
         * smaller.
         */
        public Builder include(LatLng point) {
            this.south = Math.min(this.south, point.latitude);
            this.north = Math.max(this.north, point.latitude);
            if (Double.isNaN(this.west)) {
                this.west = point.longitude;
                this.east = point.longitude;
            } else if (!containsLongitude(this.west, this.east, point.longitude)) {
                if (degreesEastward(point.longitude, this.west) < degreesEastward(this.east, point.longitude)) {
                    this.west = point.longitude;
                } else {
                    this.east = point.longitude;
                }
            }
            return this;
        }

        /**
         * The bounds; IllegalStateException when no point was included.
         */
        public LatLngBounds build() {
            if (Double.isNaN(this.west)) throw new IllegalStateException("no included points");
            return new LatLngBounds(new LatLng(this.south, this.west), new LatLng(this.north, this.east));
        }

        private static double degreesEastward(double from, double to) {
            return ((to - from) % 360.0 + 360.0) % 360.0;
        }
    }
}
